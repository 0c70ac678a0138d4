/*
 * Extends the base layers adapter for the favourites list with drag reordering, an edit mode and
 * an add-layer placeholder row. drag moves the picked item inside mItems on each move and
 * remembers it in mDragItem. drop then keeps the new order or puts the item back, and clears
 * mDragItem. needShowEditBar, set through showEditBar, decides whether rows show the delete bar, a
 * price or the add button. The drag and edit-mode state is changed under the adapter's own lock.
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalia.R;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.ResultLayer;

/**
 * UI adapter used for favorite layers
 */
public class FavoriteLayersAdapter extends BaseLayersAdapter {

	private ResultLayer mDragItem = null;
	/**
	 * One inflated button, shared by whichever row holds the placeholder.
	 */
	private View addButton;

	public FavoriteLayersAdapter(Context context) {
		super(context);
		initAddLayerButton(context);
	}

	public Layer20 getDragable() {
		synchronized(this) {
			return mDragItem.layer;
		}
	}

	/**
	 * Moves the item straight away, so the list shows the live order while dragging; nothing
	 * happens when to is at or past the end. Example with [A,B,C]: drag(0,2) stores A and gives
	 * [B,C,A].
	 */
	public void drag(int from, int to) {
		synchronized(this) {
			if (getCount() > to) {
				mDragItem = getItem(from);
				
				mItems.remove(mDragItem);
				mItems.add(to, mDragItem);
				
				notifyDataSetChanged();
	        }
		}
	}

	/**
	 * Returns true when to is a valid index, keeping the new order. Otherwise the dragged item
	 * goes back to from: continuing the example, drop(0,3) with 3 items returns false and restores
	 * [A,B,C].
	 */
	public boolean drop(int from, int to) {
		synchronized(this) {
			boolean add = (to < getCount());
			if (!add && mDragItem != null) {
				mItems.remove(mDragItem);
				mItems.add(from, mDragItem);
			}
			mDragItem = null;
			notifyDataSetChanged();
			return add;
		}
	}
	
	protected boolean needShowEditBar = false;
	
	public void showEditBar(boolean needShow) {
		synchronized(this) {
			if (needShowEditBar != needShow) {
				needShowEditBar = needShow;			
				notifyDataSetChanged();
			}
		}
	}
	
	private void initAddLayerButton(Context context) {
		addButton = mInflater.inflate(R.layout.favorite_add_button, null);
	}
	
	/**
	 * Scans from the end and removes only the first placeholder it finds.
	 */
	public void removeAddItem() {
		for (int i = getCount() - 1; i >= 0; --i) {
			ResultLayer rlayer = getItem(i);
			// layer type -110 marks the "add layer" placeholder item
			if (rlayer.layer != null && rlayer.layer.layerType == -110) {
				mItems.remove(rlayer);
				notifyDataSetChanged();
				
				return;
			}
		}
	}
	
	@Override
	protected boolean childGetView(ViewGroup root, ResultLayer rlayer) {
		// In edit mode the placeholder row is left empty, which hides the add button.
		if (rlayer.layer.layerType == -110) {
			root.removeAllViews();
						
			// An Android view can have only one parent, so the shared button is detached from its
			// last row before it is added here.
			ViewParent vParent = addButton.getParent();
			if (vParent != null) {
				((LinearLayout) vParent).removeView(addButton);
			}
			if (!needShowEditBar) {
				root.addView(addButton, super.getLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
						super.mRowHeight));
				
				if (super.mClickListener != null) {
				    addButton.setOnClickListener(super.mClickListener);
				}
				
			    root.setTag(null);
			}
			
			return true;			
		}
		
		return false;
	}
	
	@Override
	protected void implViewStub(ViewHolder holder, ResultLayer rlayer) {
		EditViewHolder eHolder;
		if (holder.childHolder == null) {

			eHolder = new EditViewHolder();
			holder.editStub.setLayoutResource(R.layout.favourite_actions_bar);
			eHolder.holder = holder.editStub.inflate();

			eHolder.priceArea = eHolder.holder.findViewById(R.id.addToFavoritesArea);
			eHolder.premium = (TextView)eHolder.holder.findViewById(R.id.addText);
			eHolder.editBar = eHolder.holder.findViewById(R.id.editBar);
			eHolder.deleteButton = eHolder.holder.findViewById(R.id.delete);
			eHolder.deleteButton.setOnClickListener(super.mClickListener);

			holder.childHolder = eHolder;
		} else {
			eHolder = (EditViewHolder)holder.childHolder;
		}

		if (needShowEditBar) {
			eHolder.priceArea.setVisibility(View.GONE);
			eHolder.editBar.setVisibility(View.VISIBLE);
			eHolder.deleteButton.setTag(rlayer.layer);
		} else {
			if (rlayer.layer.premium != null && !rlayer.layer.premium.purchased) {
				LayerHelper.setPriceValue(eHolder.premium, rlayer.layer);			
				eHolder.editBar.setVisibility(View.GONE);
				eHolder.priceArea.setVisibility(View.VISIBLE);
			} else {
				eHolder.editBar.setVisibility(View.GONE);
				eHolder.priceArea.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean showItem(ResultLayer rlayer, View convertView, ViewHolder holder) {
		synchronized(this) {
			return (rlayer == mDragItem) ? false : super.showItem(rlayer, convertView, holder);
		}
	}

	private static class EditViewHolder {
		View holder;
		View priceArea;
		TextView premium;
		View editBar;
		View deleteButton;	
	}	
}
