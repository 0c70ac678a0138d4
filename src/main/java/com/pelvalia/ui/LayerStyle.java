/*
 * Plain holder for a layer's five display colors; fromLayer copies them field by field from a
 * Layer20 into a new instance.
 */
package com.pelvalia.ui;

import com.pelvalia.data.layer.Layer20;

public class LayerStyle {

	public int biwBackgroundColor;
	public int textColor;
	public int titleColor;

	public static LayerStyle fromLayer(Layer20 layer) {
		LayerStyle style = new LayerStyle();
		style.bannerBackgroundColor = layer.bannerBgColor;
		style.bannerTextColor = layer.bannerTxtColor;
		style.biwBackgroundColor = layer.biwBgColor;
		style.textColor = layer.textColor;
		style.titleColor = layer.titleColor;
		return style;
	}

	public int bannerBackgroundColor;
	public int bannerTextColor;

}
