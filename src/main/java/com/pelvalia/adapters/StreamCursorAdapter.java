/*
 * Binds a cursor of spotlight items to list rows. Each row is one of three kinds, chosen by its
 * uid: a loading-more row, a single shared auto-refresh notification view, or an item row with
 * title, layer title, distance and category icon. newView returns an empty container, and bindView
 * fills it for whichever kind the row is. Item data is copied into an ItemHolder that sits on the
 * clickable areas' tags, so the click listeners can read it. Category icons load through
 * CategoriesImageHolder, which calls back into iconInvalidate to redraw, and rows beyond the
 * filter manager's range limit are dimmed.
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.category.CategoriesImageHolder;
import com.pelvalia.data.spotlight.SpotlightFilterManager;
import com.pelvalia.data.spotlight.SpotlightManager;
import com.pelvalia.provider.SpotlightItemAlias;
import com.pelvalia.util.Logger;
import com.pelvalia.util.Util;

public class StreamCursorAdapter extends LayarCursorAdapter implements CategoriesImageHolder.IconInvalidator {

	private static final String TAG = Logger.generateTAG(StreamCursorAdapter.class);
	
	/**
	 * Position of each column in the array returned by _initProjection; mFrom is indexed with
	 * these, so reordering that array means renumbering these and PROJECTIONS_COUNT, which equals
	 * its nine entries.
	 */
	public static final int PROJECTION_UID = 0;
	public static final int PROJECTION_CATEGORY_ID = 1;
	public static final int PROJECTION_TITLE = 2;
	public static final int PROJECTION_LAYER_NAME = 3;
	public static final int PROJECTION_LAYER_TITLE = 4;
	public static final int PROJECTION_LATITUDE = 5;
	public static final int PROJECTION_LONGITUDE = 6;
	public static final int PROJECTION_POI_ID = 7;
	public static final int PROJECTION_TYPE = 8;
	
	public static final int PROJECTIONS_COUNT = 9;
	
	/**
	 * Category bitmap holder built with this adapter as its IconInvalidator; onPause clears it.
	 */
	private final CategoriesImageHolder icons;
	
	private final SpotlightFilterManager mFilterManager;
	
	private final int mTextColor;
	private final int mDimmedColor;
	private final int mOutOfRangeColor;
	
	/**
	 * Uid of the row that shows the image overlay; null means no row is highlighted.
	 */
	private String mHighlightedUid;
	private View.OnClickListener mClickListener;
	private View.OnLongClickListener mLongClickListener;
	private int mRowHeight;
	/**
	 * One notification view shared by every auto-refresh row, inflated once in the constructor and
	 * moved between containers in bindView.
	 */
	private View viewAutoRefresh;
    
    /**
     * Per-row data placed on view tags so click listeners can read which item was tapped; an item
     * row's four clickable areas share one instance, overwritten on each bind.
     */
    public static class ItemHolder {
    	public String uid;
    	public double latitude;
    	public double longitude;
    	public String title;
    	public String layerName;
    	public String layerTitle;
    	public String type;
    	public int categoryId = -1;
    	public int distance;
    	public String poiId;
    }
    
    private static class ViewHolder {
    	RelativeLayout detailsLayout;
    	RelativeLayout imageBox;
    	RelativeLayout spotlightInfo;
    	RelativeLayout launchArea;
    	ImageView image;
    	ImageView imageOverlay;
    	ProgressBar loading;
    	TextView title;
    	TextView layertitle;
    	TextView distance;
    	/**
    	 * Starts true, matching the layout's undimmed styling, so fillSpotlightViewHolder only
    	 * restyles a row when it crosses the range limit.
    	 */
    	boolean inRange = true;
    }
    
	public StreamCursorAdapter(final Context context, final Cursor c) {
		super(context, c, true);
		
		mFilterManager = SpotlightFilterManager.getInstance();
		
		Resources res = context.getResources();
		mTextColor = res.getColor(R.color.default_text_color);
		mDimmedColor = res.getColor(R.color.details_text_color);
		mOutOfRangeColor = Color.parseColor("#aaffffff");
		// High-density screens ask the image holder for size 90 with no background; other screens
		// ask for size 60 with a background.
		int size = (App.IS_HIGH_DENSITY) ? 90 : 60;
		boolean background = !App.IS_HIGH_DENSITY;
		icons = new CategoriesImageHolder(size, background, this);
		
		viewAutoRefresh = mInflater.inflate(R.layout.notification_item, null);
		
		mRowHeight = context.getResources().getDimensionPixelSize(R.dimen.spotlight_item_height);
	}
    
	@Override
	protected String[] _initProjection() {
		String[] from = {
				SpotlightItemAlias.ID.column,
				SpotlightItemAlias.CATEGORY_ID.column,
				SpotlightItemAlias.TITLE.column,
				SpotlightItemAlias.LAYER_NAME.column,
				SpotlightItemAlias.LAYER_TITLE.column,
				SpotlightItemAlias.LATITUDE.column,
				SpotlightItemAlias.LONGITUDE.column,
				SpotlightItemAlias.POI_ID.column,
				SpotlightItemAlias.ITEM_TYPE.column
		};
		return from;
	}
	
	/**
	 * Passing null clears the highlight; the whole list is rebound, so both the old and the new
	 * row update their overlay.
	 */
	public void highlight(final String uid) {
		mHighlightedUid = uid;
		notifyDataSetChanged();
	}
	
	public String getHighlightedUid() {
		return mHighlightedUid;
	}
	
	/**
	 * Drops cached category images; fillSpotlightViewHolder asks for them again through
	 * icons.load() when rows are next bound.
	 */
	public void onPause() {
		icons.clear();
	}
	
	public View.OnClickListener getClickListener() {
		return mClickListener;
	}
	
	public void setClickListener(final View.OnClickListener listener) {
		mClickListener = listener;
	}

	public View.OnLongClickListener getLongClickListener() {
		return mLongClickListener;
	}

	public void setLongClickListener(final View.OnLongClickListener listener) {
		mLongClickListener = listener;
	}
	
	/**
	 * Only the last row is checked; an empty adapter returns false without reading the cursor.
	 */
	public boolean hasPendingItem() {
	    int count = getCount();
	    if (count == 0) {
	        return false;
	    } else {
	        Cursor cursor = (Cursor)getItem(count - 1);
	        String uid = cursor.getString(mFrom[0]);
	        return SpotlightItemAlias.isFakeUid(uid);
	    }
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		RelativeLayout container = new RelativeLayout(context);

		return container;
	}
	
	/**
	 * Width is up to the caller, but the height is always the fixed row height from resources, and
	 * the child is centered horizontally.
	 */
	private RelativeLayout.LayoutParams getLayoutParams(int width) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, mRowHeight);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        return params;
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
	    // The special rows clear the container and reset its tag to null, so a later item row
	    // cannot reuse a ViewHolder whose views were removed.
	    RelativeLayout container = (RelativeLayout)view;
	    final String uid = cursor.getString(mFrom[PROJECTION_UID]);
	    // "-1" marks the loading-more row, "-2" the auto-refresh notification row
	    if (uid.equals("-1")) {
	        container.removeAllViews();
            View viewLoadingMore = mInflater.inflate(R.layout.loading_more_item, null);
            container.addView(viewLoadingMore, getLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT));
            container.setTag(null);
        } else if (uid.equals("-2")) {
	        container.removeAllViews();
	        // An Android view can have only one parent, so the shared notification view is
	        // detached from whichever container held it before it is added here.
	        RelativeLayout parent = (RelativeLayout)viewAutoRefresh.getParent();
	        if (parent != null) {
	            parent.removeView(viewAutoRefresh);
	        }
	        container.addView(viewAutoRefresh, getLayoutParams(RelativeLayout.LayoutParams.FILL_PARENT));
	        TextView title = (TextView)viewAutoRefresh.findViewById(R.id.notificationTitle);
	        title.setText(cursor.getString(mFrom[PROJECTION_TITLE]));
	        // The button's tag carries only the uid, which lets the listener tell the notification
	        // apart from item rows.
	        if (mClickListener != null) {
	            View button = viewAutoRefresh.findViewById(R.id.notificationButton);
	            button.setOnClickListener(mClickListener);
	            ItemHolder itemHolder = new ItemHolder();
	            itemHolder.uid = uid;
	            button.setTag(itemHolder);
	        }
	        container.setTag(null);
        } else {
            ItemHolder itemHolder;
            ViewHolder viewHolder;
            // A ViewHolder tag means this container already holds an inflated item layout from an
            // earlier bind.
            if (view.getTag() instanceof ViewHolder) {
                viewHolder = (ViewHolder)view.getTag();
            } else {
                View v = mInflater.inflate(R.layout.spotlight_list_item, null);
                container.removeAllViews();
                container.addView(v, getLayoutParams(RelativeLayout.LayoutParams.FILL_PARENT));

                viewHolder = new ViewHolder();
                viewHolder.detailsLayout = (RelativeLayout) v.findViewById(R.id.detailsLayout);
                viewHolder.imageBox = (RelativeLayout) v.findViewById(R.id.imageBox);
                viewHolder.spotlightInfo = (RelativeLayout) v.findViewById(R.id.spotlightInfo);
                viewHolder.launchArea = (RelativeLayout) v.findViewById(R.id.launchArea);
                viewHolder.image = (ImageView) v.findViewById(R.id.categoryImage);
                viewHolder.imageOverlay = (ImageView) v.findViewById(R.id.categoryImageOverlay);
                viewHolder.loading = (ProgressBar) v.findViewById(R.id.imageThrobber);
                viewHolder.title = (TextView) v.findViewById(R.id.poiTitle);
                viewHolder.layertitle = (TextView) v.findViewById(R.id.poiAttribution);
                viewHolder.distance = (TextView) v.findViewById(R.id.poiDistance);

                // One ItemHolder is tagged onto all four areas, so filling it later updates what
                // every listener sees.
                itemHolder = new ItemHolder();
                viewHolder.detailsLayout.setTag(itemHolder);
                viewHolder.detailsLayout.setFocusable(true);
                viewHolder.spotlightInfo.setTag(itemHolder);
                viewHolder.spotlightInfo.setFocusable(false);
                viewHolder.imageBox.setTag(itemHolder);
                viewHolder.imageBox.setFocusable(false);
                viewHolder.launchArea.setTag(itemHolder);
                viewHolder.launchArea.setFocusable(false);
                viewHolder.launchArea.setClickable(false);

                // Listeners are attached only when the holder is created, so setClickListener and
                // setLongClickListener affect only rows built after the call.
                if (mClickListener != null) {
                    viewHolder.detailsLayout.setOnClickListener(mClickListener);
                    viewHolder.spotlightInfo.setOnClickListener(mClickListener);
                    if (mLongClickListener != null)
                        viewHolder.spotlightInfo.setOnLongClickListener(mLongClickListener);
                    viewHolder.imageBox.setOnClickListener(mClickListener);
                    viewHolder.launchArea.setOnClickListener(mClickListener);
                }

                view.setTag(viewHolder);
            }
            itemHolder = (ItemHolder) viewHolder.detailsLayout.getTag();
            itemHolder.uid = uid;
            fillSpotlightHolder(cursor, itemHolder);
            fillSpotlightViewHolder(viewHolder, itemHolder);
        }
	}
	
	private void fillSpotlightHolder(final Cursor cursor, final ItemHolder itemHolder) {
		itemHolder.title = cursor.getString(mFrom[PROJECTION_TITLE]);
		itemHolder.latitude = cursor.getDouble(mFrom[PROJECTION_LATITUDE]);
		itemHolder.longitude = cursor.getDouble(mFrom[PROJECTION_LONGITUDE]);
		// The distance is computed here from the row's coordinates, then reused for the layer
		// title text, the distance label and the range check.
		itemHolder.distance = SpotlightManager.getInstance().getDistance(itemHolder.latitude, itemHolder.longitude);
		itemHolder.layerName = cursor.getString(mFrom[PROJECTION_LAYER_NAME]);
		itemHolder.layerTitle = Util.formatText(cursor.getString(mFrom[PROJECTION_LAYER_TITLE]), itemHolder.distance).toString();
		itemHolder.poiId = cursor.getString(mFrom[PROJECTION_POI_ID]);
		itemHolder.categoryId = cursor.getInt(mFrom[PROJECTION_CATEGORY_ID]);
	}
	
	private void fillSpotlightViewHolder(final ViewHolder viewHolder, final ItemHolder itemHolder) {
		viewHolder.title.setText(itemHolder.title);
		viewHolder.layertitle.setText(itemHolder.layerTitle);
		// A missing bitmap shows the throbber and starts loading; when icons change, the holder
		// calls iconInvalidate, the list rebinds, and this branch finds the bitmap.
		Bitmap bitmap = icons.getImage(itemHolder.categoryId);
		if (bitmap != null) {
			viewHolder.image.setImageBitmap(bitmap);
			viewHolder.image.setVisibility(View.VISIBLE);
			viewHolder.loading.setVisibility(View.GONE);
		} else {
			viewHolder.image.setVisibility(View.GONE);
			viewHolder.loading.setVisibility(View.VISIBLE);
			icons.load();
		}
		viewHolder.distance.setText(Util.getDistanceTextLong(itemHolder.distance));
		
		if (mHighlightedUid != null && mHighlightedUid.equals(itemHolder.uid)) {
			viewHolder.imageOverlay.setVisibility(View.VISIBLE);
		} else {
			viewHolder.imageOverlay.setVisibility(View.GONE);
		}
		
		// A distance equal to the limit still counts as in range, since the test is strictly
		// greater.
		boolean outOfRange = itemHolder.distance > mFilterManager.getRangeLimit();
		// only restyle when the range state of this row changes
		if (outOfRange == viewHolder.inRange) {
			viewHolder.inRange = !outOfRange;
			if (outOfRange) {
				viewHolder.title.setTextColor(mDimmedColor);
				viewHolder.layertitle.setTextColor(mDimmedColor);
				viewHolder.image.setColorFilter(mOutOfRangeColor, PorterDuff.Mode.SRC_ATOP);
				viewHolder.imageOverlay.setColorFilter(mOutOfRangeColor, PorterDuff.Mode.SRC_ATOP);
			} else {
				viewHolder.title.setTextColor(mTextColor);
				viewHolder.layertitle.setTextColor(mTextColor);
				viewHolder.image.setColorFilter(null);
				viewHolder.imageOverlay.setColorFilter(null);
			}
		}
	}

	@Override
	public void iconInvalidate() {
		notifyDataSetChanged();
	}
}
