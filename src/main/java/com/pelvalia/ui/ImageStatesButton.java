/*
 * Image button that darkens its image while pressed by applying a gray multiply filter, and
 * removes the filter on any other state change.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageStatesButton extends ImageButton {

	public ImageStatesButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageStatesButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageStatesButton(Context context) {
		super(context);
	}

	@Override
	public void drawableStateChanged() {
		super.drawableStateChanged();
		Drawable image = getDrawable();
		if (image != null) {
			if (isPressed()) {
				// Multiplying by gray scales every color channel down, so the pressed image looks
				// dimmer without a second drawable.
				image.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
			} else {
				image.setColorFilter(null);
			}
			invalidate();
		}
	}
}
