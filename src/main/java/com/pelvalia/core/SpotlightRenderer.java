/*
 * Sets up one row of four spot bitmaps and a texture manager with one slot per category plus one.
 * On each preparePOIs it builds a fresh renderer array from the container's current POIs. Only
 * entries whose poiType is 1 get a SpotlightPOIRenderer that shares this texture manager.
 */
package com.pelvalia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelvalia.App;
import com.pelvalia.data.BasePOI;
import com.pelvalia.data.category.CategoryManager;
import com.pelvalia.data.spotlight.StreamPOI;

/**
 * 
 * Customized {@link ARRenderer} class which draws streamed POIs.
 *
 */
public class SpotlightRenderer extends ARRenderer {
	private static final String TAG = "layar." + SpotlightRenderer.class.getSimpleName();

    private StreamTextureManager tm;
    
	public SpotlightRenderer(Context context, POIsContainer poisContainer) {
		super(context);
		this.poisContainer = poisContainer;
				
		// one row of four spot bitmap modes
		icons = new Bitmap[1][4];
		// Texture state is sized to match the one row of four icons.
		textureReady = new boolean[1][4];
		textureIds = new int[1][4];
		
		CategoryManager cm = App.getCategoryManager();
	
		// One texture slot per category plus one.
		tm = new StreamTextureManager(cm.categoryCount() + 1);		
		createSpotBitmap(0, Color.parseColor("#AAAAAA"));
		createSpotBitmap(1, Color.parseColor("#AAAAAA"));
		createSpotBitmap(2, Color.parseColor("#FFFFFF"));
		createSpotBitmap(3, Color.parseColor("#404040"));		
	}
	
	@Override
	public void preparePOIs() {
		super.preparePOIs();

		BasePOI[] dataList = poisContainer.getPOIs();
		if (dataList != null) {
			POIRenderer[] newRenderers = new POIRenderer[dataList.length];

			for (int i = 0; i < newRenderers.length; i++) {
				BasePOI data = dataList[i];
				// Entries of any other type stay null, so the renderer array keeps the POI array's
				// length and indexes.
				if (data.poiType == 1) {
					POIRenderer renderer = new SpotlightPOIRenderer(mContext, (StreamPOI) data, tm);
					newRenderers[i] = renderer;
				}
			}
			// Swaps in the whole new array rather than updating the old one.
			poiRenderers = newRenderers;
		}
	}
}
