/*
 * Pairs a layer with its icon URL, which is looked up by the layer's name only when the layer is
 * non-null. toString returns that name.
 */
package com.pelvalia.data.layer;

import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.util.Logger;

/**
 * ResultLayer.
 * 
 */
public class ResultLayer {

	private static final String TAG = Logger.generateTAG(ResultLayer.class);

	public Layer20 layer;
	public String iconUrl;
	public boolean initialized;

	public ResultLayer(Layer20 l20) {
		layer = l20;
		if (layer!=null) {
			iconUrl = ImageManager.getLayerIconUrl(layer.name, "icon", false);
		}
	}
	
	public String toString() {
		return (layer.name);
	}
	
}
