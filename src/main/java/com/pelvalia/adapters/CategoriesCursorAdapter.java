/*
 * Shows category rows from a cursor supplied by the category manager, binding an icon, the name
 * and a layer count into a tagged ViewHolder. refresh swaps in a new cursor when the current one
 * is closed and requeries it otherwise.
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.category.CategoryManager;
import com.pelvalia.provider.CategoriesAlias;
import com.pelvalia.util.Logger;

public class CategoriesCursorAdapter extends LayarCursorAdapter {
	private static final String TAG = Logger
			.generateTAG(CategoriesCursorAdapter.class);

	public CategoriesCursorAdapter(Context context, boolean bool) {
		super(context, App.getCategoryManager().categoryCursor(), bool);
	}

	private final ImageManager mImageCache = App.getImageCache();

	private final CategoryManager mCategoryManager = App.getCategoryManager();

	/**
	 * Icon pixel size passed to the image cache: 72 on high-density screens, otherwise 48.
	 */
	private final int mIconSize = App.IS_HIGH_DENSITY ? 72 : 48;

	/**
	 * Positions of the id, name and count columns in _initProjection; PROJECTIONS_COUNT is the
	 * number of columns.
	 */
	public static final int PROJECTION_ID = 0;
	public static final int PROJECTION_NAME = 1;
	public static final int PROJECTION_COUNT = 2;
	public static final int PROJECTIONS_COUNT = 3;

	private static class ViewHolder {
		TextView title;
		TextView description;
		ImageView image;
		ProgressBar loading;
	}

	@Override
	protected String[] _initProjection() {
		return new String[] { CategoriesAlias.ID.column,
				CategoriesAlias.NAME.column, CategoriesAlias.CNT.column };
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder;
		// The instanceof check also covers views whose tag is null or of another type, so those
		// get a new holder.
		if (view.getTag() instanceof ViewHolder) {
			viewHolder = (ViewHolder) view.getTag();
		} else {
			viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) view
					.findViewById(R.id.categoryImage);
			viewHolder.loading = (ProgressBar) view
					.findViewById(R.id.imageThrobber);
			viewHolder.title = (TextView) view.findViewById(R.id.categoryTitle);
			viewHolder.description = (TextView) view
					.findViewById(R.id.categoryDescription);
			view.setTag(viewHolder);
		}
		// Reads mFrom[0], mFrom[1] and mFrom[2] as the id, name and count, in the same order as
		// _initProjection.
		int category_id = cursor.getInt(mFrom[0]);

		// Image loading is handed to the image cache together with the progress bar, which it
		// controls.
		mImageCache.setCategoryImageBitmap(category_id, mIconSize,
				viewHolder.image, viewHolder.loading);

		String category_name = cursor.getString(mFrom[1]);
		viewHolder.title.setText(category_name);
		int layer_count = cursor.getInt(mFrom[2]);

		viewHolder.description.setText(Integer.toString(layer_count));

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup group) {
		return mInflater.inflate(R.layout.category_list_item, null);
	}

	/**
	 * A closed cursor cannot be requeried, so it is replaced through changeCursor with a fresh
	 * category cursor.
	 */
	public void refresh() {
		final Cursor cursor = getCursor();
		if (cursor.isClosed() == true) {
			changeCursor(mCategoryManager.categoryCursor());
		} else {
			cursor.requery();
		}
	}
}
