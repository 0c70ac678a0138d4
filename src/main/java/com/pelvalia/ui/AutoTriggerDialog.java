/*
 * Shows a themed prompt asking whether to run a POI action that was auto-triggered. The
 * constructor only stores the POI, action, listener and the LayerManager singleton. onCreate binds
 * the views, styles them from the current layer through setLayer, and adds a yes and a no button.
 * Yes passes everything to ActionHelper.executeAutoTrigger and closes the dialog, while no only
 * closes it. onStop clears the layer handler's showing-auto-trigger flag, and the volume keys are
 * swallowed while the dialog has focus.
 */
package com.pelvalia.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.ActionHelper;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.cache.AbstractImageLoader;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.cache.ResourceListener;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerManager;

public class AutoTriggerDialog extends Dialog {
	public static final long VIEW_REFRESH_INTERVAL = 500;
	private View titleBar;
	private ImageView layerLogo;
	private TextView layerTitle;
	private View bottomBar;
	private View poiBlock;
	private TextView message;
	private LinearLayout buttonBar;
	private Layer20 mLayer;

	private final POI poi;
	private final PoiAction action;

	private final LayerHandler.AutoTriggerListener listener;

	private final LayerManager mLayerManager;

	private RotateLayout viewRoot;
	private CheckBox viewAlwaysAllow;

	/**
	 * Callback handed to the resource manager at the end of setLayer; when the layer logo bitmap
	 * arrives it goes to setBitmapInUiThread for layerLogo.
	 */
	private ResourceListener<Bitmap> layerImageLoader = new AbstractImageLoader() {
		@Override
		protected void imageReady(Bitmap pObject) {
			setBitmapInUiThread(layerLogo, pObject);

		}
	};

	/**
	 * No views exist yet, so setLayer and setLogo need onCreate to have run first, since they
	 * write to view fields assigned there.
	 */
	public AutoTriggerDialog(Context pContext, POI pPoi, PoiAction pAction,
			LayerHandler.AutoTriggerListener pListener) {
		super(pContext, R.style.BiwDialogTheme);
		mLayerManager = LayerManager.getLayerManager();

		poi = pPoi;
		action = pAction;
		listener = pListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_trigger_dialog);

		viewRoot = (RotateLayout) findViewById(R.id.auto_trigger_root);
		viewRoot.useNewImplementation(true);
		titleBar = findViewById(R.id.titleBar);
		layerLogo = (ImageView) findViewById(R.id.layerLogo);
		layerTitle = (TextView) findViewById(R.id.layerTitle);
		poiBlock = findViewById(R.id.poiBlock);
		message = (TextView) findViewById(R.id.message);
		buttonBar = (LinearLayout) findViewById(R.id.buttonBar);
		bottomBar = findViewById(R.id.bottomBar);

		// The checkbox stays bound even though it is hidden, because setLayer sets its text
		// colour.
		viewAlwaysAllow = (CheckBox) findViewById(R.id.auto_trigger_checkbox);
		viewAlwaysAllow.setChecked(false);
		viewAlwaysAllow.setVisibility(View.GONE);

		// This must follow every findViewById above, as setLayer writes to the title, message,
		// checkbox and the three background views.
		setLayer(mLayerManager.layerHandler.getCurrentLayer());

		message.setText(R.string.trigger_available);

		View.OnClickListener onYesClicked = new View.OnClickListener() {
			public void onClick(View pArg0) {
				// With a null listener the yes button does nothing but close the dialog.
				if (listener != null) {
					ActionHelper.executeAutoTrigger(listener, mLayer, poi,
							action, mLayerManager.layerHandler, false);
				}

				cancel();
			}
		};

		View.OnClickListener onNoClicked = new View.OnClickListener() {
			public void onClick(View pArg0) {
				cancel();
			}
		};

		// Create buttons
		int iconRes = PoiAction.ICONS[action.activityType];

		// p centres the button row inside buttonBar, and pb gives each button its own margin.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER_HORIZONTAL;

		LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margin is 5 dp in pixels, truncated by the cast: at density 1.5 it is 7 px, not 7.5.
		int margin = (int)(5 * App.DENSITY);
		pb.setMargins(margin, margin, margin, margin);

		LinearLayout buttons = new LinearLayout(getContext());
		buttons.setOrientation(LinearLayout.HORIZONTAL);

		// Both buttons show the same icon, taken from PoiAction.ICONS by the action's
		// activityType.
		buttons.addView(createButton(R.string.trigger_do_launch_action, iconRes, onYesClicked), pb);
		buttons.addView(createButton(R.string.trigger_dont_launch_action, iconRes, onNoClicked), pb);

		buttonBar.addView(buttons, p);
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	/**
	 * Inflated without a parent, so the layout params come from the addView call in onCreate; the
	 * whole inflated row gets the click listener.
	 */
	private View createButton(int pText, int pIcon,
			View.OnClickListener pListener) {
		LinearLayout b = (LinearLayout) getLayoutInflater().inflate(
				R.layout.biw_action_button, null);
		ImageView iconView = (ImageView) b.findViewById(R.id.icon);
		TextView textView = (TextView) b.findViewById(R.id.text);

		textView.setText(pText);
		iconView.setImageResource(pIcon);

		b.setOnClickListener(pListener);

		return b;
	}

	/**
	 * A null logo uses INVISIBLE rather than GONE, so the logo keeps its space and the title does
	 * not shift.
	 */
	public void setLogo(Bitmap pLogo) {
		if (pLogo == null) {
			layerLogo.setVisibility(View.INVISIBLE);
		} else {
			layerLogo.setImageBitmap(pLogo);
			layerLogo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds three backgrounds (title bar, POI block, bottom bar) the same way: a mask drawable is
	 * tinted with a layer colour into a new bitmap sized from the mask, then a border drawable is
	 * drawn on top, and the logo is requested last.
	 */
	public void setLayer(Layer20 pLayer) {
		mLayer = pLayer;

		// Set texts
		layerTitle.setTextColor(pLayer.bannerTxtColor);
		layerTitle.setText(pLayer.title);

		message.setTextColor(pLayer.titleColor);
		viewAlwaysAllow.setTextColor(pLayer.titleColor);

		// Set Background colours.
		Bitmap mask = BitmapFactory.decodeResource(this.getContext()
				.getResources(), R.drawable.biw_popup_top_mask);
		Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		// SRC_ATOP with an opaque colour replaces the mask's colour but keeps its alpha, so the
		// shape survives in bannerBgColor.
		paint.setColorFilter(new PorterDuffColorFilter(pLayer.bannerBgColor,
				PorterDuff.Mode.SRC_ATOP));
		canvas.drawBitmap(mask, 0, 0, paint);
		// The pixels are already copied into result, so the mask can be released here and must not
		// be used again.
		mask.recycle();

		mask = BitmapFactory.decodeResource(this.getContext().getResources(),
				R.drawable.biw_popup_top_border);
		// DST leaves the border's own pixels untouched, replacing the tint filter still set on the
		// shared paint; a border larger than the mask is clipped by result's size.
		paint.setColorFilter(new PorterDuffColorFilter(Color.TRANSPARENT,
				PorterDuff.Mode.DST));
		canvas.drawBitmap(mask, 0, 0, paint);
		mask.recycle();

		titleBar.setBackgroundDrawable(new BitmapDrawable(result));

		mask = BitmapFactory.decodeResource(this.getContext().getResources(),
				R.drawable.biw_popup_center_mask);
		result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(),
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(result);
		// The POI block and the bottom bar are tinted with biwBgColor, unlike the title bar, which
		// uses bannerBgColor.
		paint.setColorFilter(new PorterDuffColorFilter(pLayer.biwBgColor,
				PorterDuff.Mode.SRC_ATOP));
		canvas.drawBitmap(mask, 0, 0, paint);
		mask.recycle();

		mask = BitmapFactory.decodeResource(this.getContext().getResources(),
				R.drawable.biw_popup_center_border);
		paint.setColorFilter(new PorterDuffColorFilter(Color.TRANSPARENT,
				PorterDuff.Mode.DST));
		canvas.drawBitmap(mask, 0, 0, paint);
		mask.recycle();

		poiBlock.setBackgroundDrawable(new BitmapDrawable(result));

		mask = BitmapFactory.decodeResource(this.getContext().getResources(),
				R.drawable.biw_popup_bottom_mask);
		result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(),
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(result);
		paint.setColorFilter(new PorterDuffColorFilter(pLayer.biwBgColor,
				PorterDuff.Mode.SRC_ATOP));
		canvas.drawBitmap(mask, 0, 0, paint);
		mask.recycle();

		mask = BitmapFactory.decodeResource(this.getContext().getResources(),
				R.drawable.biw_popup_bottom_border);
		paint.setColorFilter(new PorterDuffColorFilter(Color.TRANSPARENT,
				PorterDuff.Mode.DST));
		canvas.drawBitmap(mask, 0, 0, paint);
		mask.recycle();

		bottomBar.setBackgroundDrawable(new BitmapDrawable(result));

		// Load Layer Logo
		App.getInstance()
				.getResourceManager()
				.getBitmapResource(
						ImageManager.getLayerImageUrl(pLayer.name),
						layerImageLoader,
						ImageManager.ImageModificator.RESIZE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs however the dialog was closed, so the handler's flag is reset after yes, no or any
		// other dismissal.
		mLayerManager.layerHandler.setShowingAutoTrigger(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both key down and key up are consumed for volume keys so neither reaches the default
		// handling; other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			return true;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			return true;

		return super.onKeyUp(keyCode, event);
	}
}
