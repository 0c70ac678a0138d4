/*
 * Builds a LayerStyle whose banner, biw background and text colours come from the spotlight dialog
 * background and text colour resources.
 */
package com.pelvalia.ui;

import android.content.Context;

import com.pelvalia.R;

public class StreamStyle {
	public static LayerStyle getStreamStyle(Context context) {
	    int bgColor_spot = context.getResources().getColor(R.color.spotlight_ar_dialogs_background);
	    int textColor = context.getResources().getColor(R.color.spotlight_ar_text_color);
	    LayerStyle style = new LayerStyle();
	    style.bannerBackgroundColor = bgColor_spot;
	    style.bannerTextColor = textColor;
	    style.biwBackgroundColor = bgColor_spot;
	    style.textColor = textColor;
	    style.titleColor = textColor;
	    return style;
	}
}
