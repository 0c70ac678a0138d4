/*
 * Container whose background follows the drawable state of its messageText child, so the area
 * looks focused or pressed whenever the edit box does.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvalia.R;

import java.util.MissingResourceException;

public class MessageArea extends RelativeLayout {

	private View viewEditBox;

	public MessageArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MessageArea(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageArea(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		// The child is required: attaching without a messageText view throws
		// MissingResourceException before the base attach runs.
		viewEditBox = (View) findViewById(R.id.messageText);
		if (viewEditBox == null) {
			throw new MissingResourceException("messageText widget missed", "EditText", "R.id.messageText");
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (viewEditBox != null) {
			Drawable background = getBackground();
			if (background != null) {
				// The state is copied on every draw, so each frame picks the background variant
				// that matches the edit box.
				background.setState(viewEditBox.getDrawableState());
			}
		}
	}
}
