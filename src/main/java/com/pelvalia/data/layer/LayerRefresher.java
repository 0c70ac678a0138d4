package com.pelvalia.data.layer;

import android.location.Location;
import android.os.Handler;

import com.pelvalia.App;
import com.pelvalia.util.Logger;

/**
 * Handle data refreshing when distance or/and time elapsed.
 * 
 */
public class LayerRefresher {

	@SuppressWarnings("unused")
	private static final String TAG = Logger.generateTAG(LayerRefresher.class);

	public static final long DEFAULT_REFRESH_INTERVAL = 5*60;
	public static final int DEFAULT_REFRESH_DISTANCE = 100;

	public static final long MIN_REFRESH_INTERVAL = 10;
	public static final int MIN_REFRESH_DISTANCE = 3;

	/**
	 * Interval is held in milliseconds while the public constants and setter take seconds: the
	 * default 5*60 becomes 300000 ms.
	 */
	private long mRefreshInterval = DEFAULT_REFRESH_INTERVAL * 1000;
	private int mRefreshDistance = DEFAULT_REFRESH_DISTANCE;
	private boolean mFullRefresh = true;
	private String mQueryString = null;

	private Location lastFetchLocation;
	private long lastFetchTime;
	private boolean isActive;

	/**
	 * Null when no callback was given; stop() and refresh() dereference it without a check, so
	 * only use them on an instance built with a callback.
	 */
	private final Handler mUiThread;
	private final Object mSync = new Object(); 

	private final Runnable mCallback;

	/**
	 * A null callback makes this a passive tracker: no timer is ever posted, only the last fetch
	 * time and location are recorded.
	 */
	public LayerRefresher(Runnable callback) {
		mCallback = callback;
		if (mCallback != null) {
			mUiThread = App.getInstance().uiThreadHandler;
		}
		else {
			mUiThread = null;
		}
		reset();
	}
	public LayerRefresher() {
		this(null);
	}

	public void start() {
		if (mCallback != null) {
			isActive = true;
			long now = System.currentTimeMillis();
			// Starting does not post a refresh by itself; a time check is scheduled for the
			// remaining interval and the check decides then.
			long diff = (now - lastFetchTime);
			delay(Math.max(mRefreshInterval - diff, 0));
		}
	}

	public void stop() {
		isActive = false;
		mUiThread.removeCallbacks(mCallback);
		mUiThread.removeCallbacks(mTimeCheck);
	}

	/**
	 * All parameters like time interval and refresh distance are copied from
	 * the passed in LayerRefresher.
	 * 
	 * @param refresher the source LayerRefresher to be copied
	 */
	public void set(LayerRefresher refresher) {
		synchronized (mSync) {
			mRefreshDistance = refresher.mRefreshDistance;
			mRefreshInterval = refresher.mRefreshInterval;
			mFullRefresh = refresher.mFullRefresh;
			// Restarts the timer so the copied interval takes effect from now rather than after
			// the old one fires.
			delay(mRefreshInterval);
		}
	}

	/**
	 * Initialize all parameters like time interval and refresh distance to
	 * their default values.
	 */
	public void init() {
		synchronized (mSync) {
			mRefreshDistance = DEFAULT_REFRESH_DISTANCE;
			// Unlike set() and the setter, this does not reschedule the pending time check.
			mRefreshInterval = DEFAULT_REFRESH_INTERVAL * 1000;
			mFullRefresh = true;
		}
	}

	public void reset() {
		synchronized (mSync) {
			resetTime();
			resetLocation();
		}
	}

	public void resetTime() {
		synchronized (mSync) {
			lastFetchTime = System.currentTimeMillis();
			if (mUiThread != null) {
				delay(mRefreshInterval);
			}
		}
	}

	public void resetLocation() {
		resetLocation(App.getSensorHelper().getCurrentLocation());
	}

	public void resetLocation(Location location) {
		synchronized (mSync) {
			// Stored as a copy so later changes to the caller's Location do not move the reference
			// point.
			lastFetchLocation = (location!=null) ? new Location(location) : null;
		}
	}

	/**
	 * Check if we've not been refreshed too long 
	 *
	 * @param currentLocation
	 */
	public void check(Location currentLocation) {
		synchronized (mSync) {
			if (!isActive) {
				// postpone the check, so a later start will only trigger a refresh
				// after the refresh interval expired or the user moved more
				// than the refresh distance. 
				lastFetchTime = System.currentTimeMillis();
				delay(mRefreshInterval);
			}
			else {
				// avoid refreshing when distance is unknown 
				if (currentLocation != null) {
					// First known position after a reset triggers an immediate refresh and becomes
					// the reference.
					if (lastFetchLocation == null) {
						refresh();
						lastFetchLocation = new Location(currentLocation);
						lastFetchTime = System.currentTimeMillis();
						return;
					}

					// do not refresh until user has moved more than the refresh distance from last refresh 
					float distance = currentLocation.distanceTo(lastFetchLocation);
					// Distance is in metres; equal to the threshold does not count as moved.
					if (distance > mRefreshDistance) {
						refresh();
						lastFetchLocation = new Location(currentLocation);
						lastFetchTime = System.currentTimeMillis();
						return;
					}
				}

				// do not refresh until the refresh interval has expired from
				// the last refresh
				long seconds_since_last_fetch = System.currentTimeMillis() - lastFetchTime;
				if (seconds_since_last_fetch > mRefreshInterval) {
					refresh();
					lastFetchTime = System.currentTimeMillis();
				} else {
					// Schedules the next check for the remaining time, e.g. 300000 ms interval,
					// 120000 ms elapsed, gives a check in 180000 ms.
					delay(mRefreshInterval - seconds_since_last_fetch);
				}
			}
		}
	}

	public void refresh() {
		synchronized (mSync) {
			// Removing first keeps at most one pending callback, so repeated refreshes do not
			// queue duplicates.
			mUiThread.removeCallbacks(mCallback);
			mUiThread.post(mCallback);
			delay(mRefreshInterval);
		}
	}

	private void delay(long delay) {
		synchronized (mSync) {
			if (mCallback != null) {
				// Only one time check is ever pending; each call replaces it, so the latest delay
				// wins.
				mUiThread.removeCallbacks(mTimeCheck);
				mUiThread.postDelayed(mTimeCheck, delay);
			}
		}
	}

	private Runnable mTimeCheck = new Runnable() {
		public void run() {
			// Timer checks pass no location, so only the time rule can fire from here.
			check(null);
		}
	};

	/*
	 * **********************************************************************
	 * GETTERS / SETTERS
	 * **********************************************************************
	 */

	public long getRefreshInterval() {
		return mRefreshInterval;
	}

	public void setRefreshInterval(long interval) {
		synchronized (mSync) {
			// Input is seconds, clamped to at least 10 s, then stored as ms: setRefreshInterval(3)
			// yields 10000.
			mRefreshInterval = Math.max(interval, MIN_REFRESH_INTERVAL) * 1000;
			delay(mRefreshInterval);
		}
	}

	public int getRefreshDistance() {
		return mRefreshDistance;
	}

	public void setRefreshDistance(int distance) {
		synchronized (mSync) {
			// Clamped to at least 3 metres.
			mRefreshDistance = Math.max(distance, MIN_REFRESH_DISTANCE);
		}
	}

	public boolean doFullRefresh() {
		return mFullRefresh;
	}

	public void setFullRefresh(boolean full) {
		synchronized (mSync) {
			mFullRefresh = full;
		}
	}

	public void setQueryString(String paramString) {
		this.mQueryString = paramString;
	}

	public String getQueryString() {
		return this.mQueryString;
	}

	public Location getLastLocation() {
		return lastFetchLocation;
	}

	public long getLastTime() {
		return lastFetchTime;
	}
}
