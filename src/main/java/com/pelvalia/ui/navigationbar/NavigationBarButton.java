/*
 * A vertical button with an icon stacked above a single-line white label. It takes either the
 * default navigation background or a caller-given drawable, plus density-scaled vertical padding.
 */
package com.pelvalia.ui.navigationbar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalia.App;
import com.pelvalia.R;

/**
 * Encapsulates the view for navigation bar buttons.
 * 
 */
public class NavigationBarButton extends LinearLayout {

	public NavigationBarButton(Context context, int resImage, int resString, int bg) {
		super(context);
		setOrientation(VERTICAL);

		ImageView imgIcon = new ImageView(context);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT);
		// The 7 is passed to setMargins as a raw pixel value and is not scaled by density.
		lp.setMargins(0, 7, 0, 0);
		imgIcon.setLayoutParams(lp);
		imgIcon.setImageResource(resImage);
		imgIcon.setBackgroundResource(0);
		// Lets the icon take on the button's pressed and selected state, so state-based drawables
		// in the icon change along with the button.
		imgIcon.setDuplicateParentStateEnabled(true);

		
		TextView txtName = new TextView(context);
		txtName.setSingleLine();
		txtName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		txtName.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT));
		txtName.setText(resString);
		txtName.setTextSize(11.0f);
		txtName.setTextColor(Color.WHITE);
		txtName.setGravity(Gravity.CENTER_HORIZONTAL);
		
		addView(imgIcon);
		addView(txtName);
				
		// -1 selects the default button background
		if (bg == -1) {
			setBackgroundResource(R.drawable.navigation_bar_button);	
		} else {
			setBackgroundResource(bg);
		}
			
		// The 2 is multiplied by App.DENSITY and truncated to an int. For example, a density of
		// 1.5 gives 3 px above and below.
		setPadding(
				0, 
				(int) (App.DENSITY * 2),
				0, 
				(int) (App.DENSITY * 2)
				);
	}
}
