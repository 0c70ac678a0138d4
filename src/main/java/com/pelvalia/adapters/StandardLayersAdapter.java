/*
 * Specializes the base layers adapter so that each row's edit stub holds an add area showing the
 * layer's price, wired to the base click listener when add mode is on.
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelvalia.R;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.data.layer.ResultLayer;

/**
 * Adapter showing available layers with add button.
 */
public class StandardLayersAdapter extends BaseLayersAdapter {
	private static class EditViewHolder {
		View priceArea;
		TextView premium;
	}

	/**
	 * Read from LayerManager.ADD_FAVORITE_MODE when the adapter is created.
	 */
	protected boolean showAddButton = LayerManager.ADD_FAVORITE_MODE;

	public StandardLayersAdapter(Context context) {
		super(context);
	}

	/**
	 * A ViewStub can be inflated only once, so the add area is inflated on a holder's first bind
	 * and cached as childHolder; later binds only retag it with the current layer and refresh the
	 * price text.
	 */
	protected void implViewStub(ViewHolder holder, ResultLayer rlayer) {
		EditViewHolder eHolder;
		if (holder != null && holder.childHolder == null) {
			eHolder = new EditViewHolder();
			holder.editStub.setLayoutResource(R.layout.layer_add_area);
			eHolder.priceArea = holder.editStub.inflate();
			eHolder.premium = (TextView) eHolder.priceArea.findViewById(R.id.addText);

			if (showAddButton) {
				eHolder.priceArea.findViewById(R.id.addIcon).setVisibility(View.VISIBLE);
				eHolder.priceArea.setFocusable(false);
				eHolder.priceArea.setClickable(false);
				eHolder.priceArea.setOnClickListener(mClickListener);
			}
			holder.childHolder = eHolder;
		} else {
			eHolder = (EditViewHolder) holder.childHolder;
		}
		// Retagged on every bind because the same area is reused as the row shows different
		// layers.
		eHolder.priceArea.setTag(rlayer.layer);
		LayerHelper.setPriceValue(eHolder.premium, rlayer.layer);
	}

}
