/*
 * Holds at most one BriefInfoView, created lazily for the first POI that should be shown and
 * reused for every later POI. A null POI, or one that neither wants a small panel nor was clicked,
 * clears that panel and hides it.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pelvalia.data.POI;

public class BriefInfoViewWrapper extends FrameLayout {

	private static final String TAG = "BriefInfoViewWrapper";
	private static final boolean DEBUG = true;
	private BriefInfoView mLayerBiw;
	private ActionsMenu.ActionsMenuListener mActionListener;
	public POI mPOI;

	private Context mContext;

	public BriefInfoViewWrapper(final Context context) {
		this(context, null);
	}

	public BriefInfoViewWrapper(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public void setPOI(final POI poi, boolean clicked) {
	    mPOI = poi;
		if (poi == null) {
			if (mLayerBiw != null) {
				mLayerBiw.setPOI(null);
				mLayerBiw.setVisibility(View.GONE);
			}
		} else if (poi.showSmallBiw || clicked) {
			if (mLayerBiw == null) {
				// The panel's type comes from the first POI that creates it; later POIs with other
				// types reuse the same panel.
				mLayerBiw = new BriefInfoView(mContext, poi.poiType);
				// The listener is captured here, so calling setActionListener after the panel
				// exists does not reach it.
				mLayerBiw.setActionListener(mActionListener);
				addView(mLayerBiw);
			}
			mLayerBiw.setPOI(poi);
			mLayerBiw.setVisibility(View.VISIBLE);
		} else {
			if (mLayerBiw != null) {
				mLayerBiw.setPOI(null);
				mLayerBiw.setVisibility(View.GONE);
			}
		}
	}

	public void setActionListener(final ActionsMenu.ActionsMenuListener actionListener) {
		this.mActionListener = actionListener;
	}

	public boolean isBIWLocked() {
		// Reports false until a panel has been created.
		return mLayerBiw != null? mLayerBiw.isLocked() : false;
	}
}
