/*
 * Map overlay that takes POI icons from the layer handler's ciws table and passes POI taps on to a
 * registered listener.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelvalia.core.LayerRenderer;
import com.pelvalia.data.POI;

public class LayerMapOverlay extends MapOverlay {
	private LayerRenderer.POIClickListener mPoiListener;

	public LayerMapOverlay(Context context, float density) {
		super(context, density);
	}

	public void setPoiListener(LayerRenderer.POIClickListener listener) {
		mPoiListener = listener;
	}

	@Override
	protected Bitmap getIcon(POI poi, boolean focus, int drawOrder) {
		Bitmap icon = null;
		Bitmap[][] ciws = layerHandler.getCustomCiws();
		// iconType 0 means no custom icon; otherwise it is 1-based, so type 3 reads row 2, with
		// column 2 for the normal icon and column 3 for the focused one. A null result makes
		// MapOverlay use its default bitmaps.
		if (poi.iconType != 0 && ciws != null) {
			if (ciws.length >= poi.iconType) {
				if (!focus) {
					if (ciws[poi.iconType - 1][2] != null) {
						icon = ciws[poi.iconType - 1][2];
					}
				} else {
					if (ciws[poi.iconType - 1][3] != null) {
						icon = ciws[poi.iconType - 1][3];
					}
				}
			}
		}

		return icon;
	}

	@Override
	protected void onPoiTapped(POI poi) {
		if (mPoiListener != null) {
			mPoiListener.onPOIClick(poi);
		}
	}

}
