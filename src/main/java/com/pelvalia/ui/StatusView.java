/*
 * Shows a rotating status line that cycles through the progress, error and status texts of a
 * StatusHelper every five seconds. Progress always takes priority, and empty slots are skipped.
 * statusChanged restarts the cycle at once from progress. setStatusHelper must come before start,
 * and stop cancels the pending tick.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelvalia.util.StatusHelper;

public class StatusView extends TextView implements StatusHelper.StatusListener {

	@SuppressWarnings("unused")
	private static final String TAG = "layar." + StatusView.class.getSimpleName();
	/**
	 * Delay between ticks, in milliseconds.
	 */
	private static final int INTERVAL = 5000;
	private Handler mHandler;
	private StatusHelper mStatus;
	private static final int STATUS_PROGRESS = 0;
	private static final int STATUS_ERROR = 1;
	private static final int STATUS_STATUS = 2;
	/**
	 * STATUS_MAX is both the modulus of the cycle and a marker meaning that none of the three
	 * texts is present.
	 */
	private static final int STATUS_MAX = 3;
	private int currentView = 0;

	public StatusView(Context context) {
		this(context,null);
	}

	public StatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextSize(14.0f);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(Color.WHITE);
		setShadowLayer(5f, 0f, 0f, Color.BLACK);
		setMaxLines(2);
		mHandler = new Handler();
	}

	public void setStatusHelper(StatusHelper status) {
		mStatus = status;
	}

	public void start() {
		if (mStatus == null) {
			throw new IllegalStateException("Should not call start before setStatusHelper()");
		}
		showStatus();
		// Shows the current text at once, then schedules the first tick.
		mHandler.postDelayed(updateRunnable,INTERVAL);
	}

	public void stop() {
		mHandler.removeCallbacks(updateRunnable);
	}

	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			// While progress text exists the view stays on it; otherwise it advances, for example
			// (2 + 1) % 3 wraps from status back to progress.
			if (mStatus.getProgress() != null) {
				currentView = STATUS_PROGRESS;
			} else {
				currentView = (currentView + 1) % STATUS_MAX;
			}
			showStatus();
			mHandler.postDelayed(updateRunnable,INTERVAL);
		}
	};

	private void showStatus() {
		CharSequence val;
		// The cases fall through, so each null slot advances to the next one. Example: currentView
		// 0, no progress, error "x" shows "x" and leaves currentView at 1. With all three null it
		// reaches 3 and the text is cleared.
		switch (currentView) {
		case STATUS_PROGRESS:
			if ((val = mStatus.getProgress()) != null) {
				this.setText(val);
				break;
			}
			currentView++;
		case STATUS_ERROR:
			if ((val = mStatus.getError()) != null) {
				this.setText(val);
				break;
			}
			currentView++;
		case STATUS_STATUS:
			if ((val = mStatus.getStatus()) != null) {
				this.setText(mStatus.getStatus());
				break;
			}
			currentView++;
			break;
		default:
			break;
		}
		if (currentView == STATUS_MAX) {
			this.setText("");
		}
	}

	@Override
	public void statusChanged() {
		// Cancels the pending tick and runs one at once, so a new progress or error shows without
		// waiting for the interval.
		mHandler.removeCallbacks(updateRunnable);
		currentView = STATUS_PROGRESS;
		mHandler.post(updateRunnable);
	}
}
