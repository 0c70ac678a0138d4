/*
 * Adds a home button with an animated label to the vision AR screen, plus a menu button where no
 * hardware menu key exists. Its menu offers settings, account, about and tips, and on start it
 * shows the welcome or upgrade tour. Tracking state changes post show and hide tasks through one
 * handler, and autoShowLabel remembers the last direction, so a task is posted only when the state
 * crosses between NONE and anything else. labelShown makes onResume animate the label in only
 * until it has been shown once.
 */
package com.pelvalia;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.pelvalia.analytics.Analytics;
import com.pelvalia.fragments.TourHelper;
import com.pelvalia.fragments.TourStep;
import com.pelvalia.player.vision.TrackingState;
import com.pelvalia.player.vision.VisionBaseActivity;
import com.pelvalia.util.ViewStyler;

public class VisionArActivity extends VisionBaseActivity {

	TextView customHomeLabel;

	private Handler handler;

	/**
	 * Shows the custom home label with a scale animation if it is hidden.
	 * 
	 * @param animDelay Delay this many ms before starting the label animation.
	 */
	private void showLabel(long animDelay) {
		if (customHomeLabel.getVisibility() == View.GONE) {
			// Scales the width from 0 to full while the height stays full, over 100 ms after the
			// given delay.
			ScaleAnimation expand = new ScaleAnimation(0, 1, 1, 1);
			expand.setStartOffset(animDelay);
			expand.setDuration(100);
			expand.setAnimationListener(new ShowLabelAnimationListener(this));
			customHomeLabel.startAnimation(expand);
			// Set when the animation starts, not when it ends, so a resume during the delay does
			// not start a second one.
			labelShown = true;
		}
	}

	final void hideLabel() {
		// Skips the animation when the label is already gone; the shrink mirrors the expand in
		// showLabel.
		if (customHomeLabel.getVisibility() != View.GONE) {
			ScaleAnimation shrink = new ScaleAnimation(1, 0, 1, 1);
			shrink.setDuration(100);
			shrink.setAnimationListener(new HideLabelAnimationListener(this));
			customHomeLabel.startAnimation(shrink);
		}
	}

	/**
	 * Whether the last tracking state change called for the label to be shown.
	 */
	private boolean autoShowLabel = true;
	/**
	 * Whether the label has been shown.
	 */
	private boolean labelShown;

	private Runnable showLabelTask = new ShowLabelTask(this);
	private Runnable hideLabelTask = new HideLabelTask(this);

	private TransitionDrawable topBarBackground;
	private TransitionDrawable bottomBarBackground;
	View customHomeButton;

	@Override
	public void onTrackingStateChanged(TrackingState newState) {
		super.onTrackingStateChanged(newState);

		if (newState == TrackingState.SCANNING) {
			// If we're scanning, hide the label.
			hideLabel();
		}

		if (newState == TrackingState.NONE) {
			// Example: tracking, then NONE: the pending show is cancelled, a hide is posted
			// because autoShowLabel was true, and the flag becomes false. A second NONE then posts
			// nothing.
			handler.removeCallbacks(showLabelTask);
			if (autoShowLabel) {
				handler.post(hideLabelTask);
			}
			autoShowLabel = false;
		} else {
			// Any state other than NONE, SCANNING included, cancels a pending hide. A show is
			// posted only on the first change away from NONE.
			handler.removeCallbacks(hideLabelTask);
			if (!autoShowLabel) {
				handler.post(showLabelTask);
			}
			autoShowLabel = true;
		}
	}


	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		handler = new Handler();

		// From API 14 the menu button appears only without a hardware menu key. On API 11 to 13 it
		// always appears, and below API 11 it never does.
		if (Build.VERSION.SDK_INT >= 14) {
			if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
				showMenuButton();
			}
		} else if (Build.VERSION.SDK_INT >= 11) {
			showMenuButton();
		}

		setHomeButton(R.drawable.ic_action_catalog2, new VisionHomeClickListener(this));

		customHomeLabel = (TextView) findViewById(R.id.custom_home_label);
		customHomeLabel.setText(R.string.geo_layers);
		ViewStyler.style(customHomeLabel);

		topBarBackground = (TransitionDrawable) getResources().getDrawable(R.drawable.vision_top_bar_bg);
		topBarBackground.setCrossFadeEnabled(true);

		customHomeButton = findViewById(R.id.custom_home_button);
		customHomeButton.setOnLongClickListener(new VisionHomeLongClickListener(this));

		// The bottom bar gets its own drawable from the same resource as the top bar, with
		// cross-fading turned on.
		bottomBarBackground = (TransitionDrawable) getResources().getDrawable(R.drawable.vision_top_bar_bg);
		bottomBarBackground.setCrossFadeEnabled(true);
		findViewById(R.id.bottom_bar).setBackgroundDrawable(bottomBarBackground);

		// The top bar itself is made transparent.
		topBar.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.default_menu_items, menu);
		menuInflater.inflate(R.menu.layar_vision_menu_items, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_options: {
			Analytics.trackEvent("options", "vision_ar");
			startActivity(new Intent(this, SettingsActivity.class));
			overridePendingTransition(0, 0);
			break;
		}
		case R.id.menu_account: {
			Analytics.trackEvent("account", "vision_ar");
			startActivity(new Intent(this, UserAccountActivity.class));
			overridePendingTransition(0, 0);
			break;
		}
		case R.id.menu_about: {
			Analytics.trackEvent("about", "vision_ar");
			startActivity(new Intent(this, WebActivity.class));
			break;
		}
		case R.id.menu_vision_tip: {
			Intent intent = new Intent(this, WebActivity.class);
			// Opens WebActivity with a tips page address under the UrlToOpen extra.
			intent.putExtra("UrlToOpen", "http://www.arbrowser.example/tips_android/");
			startActivity(intent);
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!labelShown) {
			// Waits 500 ms before expanding the label.
			showLabel(500);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The welcome step comes first, and the upgrade step is checked only when the welcome step
		// is not due, so at most one step shows per start.
		if (TourHelper.shouldShow(this, TourStep.WELCOME)) {
			TourHelper.show(getSupportFragmentManager(), TourStep.WELCOME);
		} else if (TourHelper.shouldShow(this, TourStep.UPGRADE)) {
			TourHelper.show(getSupportFragmentManager(), TourStep.UPGRADE);
		}
	}

}
