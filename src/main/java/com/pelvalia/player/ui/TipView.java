/*
 * Shows a tip panel with a title, optional text and an image, and steps through a fixed sequence
 * of "nothing found" tips on each showNextTip call. showTip fills the three child views looked up
 * in onFinishInflate, so those views must exist before any tip is shown. When a tip has no image
 * resource, the picture comes from a camera snapshot whose path and rotation flag are set
 * beforehand through the two setters. Showing a tip makes the panel visible, and hide and isShown
 * work on this view's own visibility.
 */
package com.pelvalia.player.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalia.player.LayoutIds;
import com.pelvalia.player.PlayerContext;
import com.pelvalia.player.PlayerMode;
import com.pelvalia.player.ViewIds;

public class TipView extends LinearLayout {

	private TextView titleView;
	private TextView textView;
	private ImageView imageView;

	private TipType tip = TipType.NOTHING_FOUND_1;
	/**
	 * Counts showNextTip calls and decides which tip comes next; nothing in this class resets it.
	 */
	private int tipIndex = 0;
	
	private String cameraImagePath;
	private boolean cameraRotation;
	
	public TipView(Context context) {
		super(context);
	}

	public TipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, LayoutIds.layar_tip_view, this);
	}

	@SuppressLint("NewApi")
	public TipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private void showTip(TipType tip) {
		this.tip = tip;
		titleView.setText(this.tip.titleResId);
		if (this.tip.getTextResId() != 0) {
			String appName = PlayerContext.getInstance().getAppName();
			String text = getResources().getString(this.tip.getTextResId()).replaceAll("%appname%", appName);
			textView.setText(text);
		} else {
			textView.setText("");
		}
		// When the tip has no text resource, the text is left empty and the view is set to GONE so
		// it takes no layout space.
		if ("".equals(textView.getText())) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
		}
		
		if (this.tip.imageResId != 0) {
			imageView.setImageResource(this.tip.imageResId);
		} else {
			// If there is no image resource and no decodable camera file, the image view keeps
			// whatever it showed before.
			if (cameraImagePath != null) {
				Bitmap cameraImage = BitmapFactory.decodeFile(cameraImagePath);
				if (cameraImage != null) {
					Matrix matrix = new Matrix();
					// Halves both sides and then optionally turns the image by 90 degrees: a
					// 1280x720 snapshot becomes 640x360, or 360x640 when rotated.
					matrix.postScale(0.5f, 0.5f);
					if (cameraRotation) matrix.postRotate(90f);
					Bitmap bitmap = Bitmap.createBitmap(cameraImage, 0, 0, cameraImage.getWidth(), cameraImage.getHeight(), matrix, true);
					imageView.setImageBitmap(bitmap);
				}
			}
		}
		setVisibility(View.VISIBLE);
	}
	
	public void showNextTip() {
		// Post-increment means the first call shows tip 1 and the second shows tip 2. The third
		// and every later call repeat the third tip, whose variant depends on the player mode.
		switch (tipIndex++) {
		case 0:
			showTip(TipType.NOTHING_FOUND_1);
			break;
		case 1:
			showTip(TipType.NOTHING_FOUND_2);
			break;
		case 2:
		default:
			if (PlayerContext.getInstance().getMode() == PlayerMode.SDK) {
				showTip(TipType.NOTHING_FOUND_3_SDK);
			} else {
				showTip(TipType.NOTHING_FOUND_3);
			}
		}
	}
	
	public void showPointBackTip() {
		showTip(TipType.POINT_BACK_AT_PAGE);
	}
	
	public void hide() {
		setVisibility(View.GONE);
	}
	
	@Override
	public boolean isShown() {
		// Checks only this view's own visibility, not whether its ancestors are visible.
		return getVisibility() == View.VISIBLE;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		titleView = (TextView) findViewById(ViewIds.tip_title);
		textView = (TextView) findViewById(ViewIds.tip_text);
		imageView = (ImageView) findViewById(ViewIds.tip_image);
	}

	public void setCameraImagePath(String cameraImagePath) {
		this.cameraImagePath = cameraImagePath;
	}
	
	public void setCameraRotation(boolean cameraRotation) {
		this.cameraRotation = cameraRotation;
	}
	
}
