/*
 * Keeps one shared static analytics session and records app events into it. openSession creates
 * the session if there is none, cancels any pending delayed-close alarm and caches the device id.
 * closeDelayed schedules a broadcast two minutes ahead, and closeSession closes the session,
 * uploads it if asked and drops it. The tag methods build string attribute maps from the current
 * layer, POI, location and network, then hand them to tagEvent, which logs an error instead of
 * sending when no session is open. Two static fields carry state between calls: lastImageKey, set
 * by tagStartTrackingEvent and read by tagClickAugmentEvent, and firstPoiRequest, set on layer
 * launch and cleared by the next tagGetPoisEvent.
 */
package com.pelvalia.localytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.pelvalia.App;
import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalyticsHelper {

	private static final String TAG = "LocalyticsHelper";

	/**
	 * Only closeSession synchronizes on this lock; openSession, upload and tagEvent read and write
	 * session without it.
	 */
	private static Object lock = new Object();

	private static LocalyticsSession session;

	public static final String SCREEN_RECENT = "Recent";
	public static final String SCREEN_NEW = "New";
	public static final String SCREEN_FAVORITES = "Favorites";
	public static final String SCREEN_POPULAR = "Popular";
	public static final String SCREEN_CATEGORY = "Category";
	public static final String SCREEN_SEARCH = "Search";
	public static final String SCREEN_FEATURED = "Featured";
	public static final String SCREEN_SCAN = "Scan";
	public static final String SCREEN_TEST = "Test";

	public static final String UI_EVENT_LAUNCH_LAYER = "launch_layer";
	public static final String UI_EVENT_CLOSE_LAYER = "close_layer";
	public static final String UI_EVENT_START_TRACKING = "start_tracking";
	public static final String UI_EVENT_VISION_MATCH = "vision_match";
	public static final String UI_EVENT_SHOW_AUGMENT = "show_augment";
	public static final String UI_EVENT_CLICK_AUGMENT = "click_augment";
	public static final String UI_EVENT_SCAN = "scan_lay";

	private static String lastImageKey = null;

	private static String deviceId;
	/**
	 * Set true by tagLaunchLayerEvent and cleared by the next tagGetPoisEvent, so only the first
	 * POI request after a launch reports "fr" as 1.
	 */
	private static boolean firstPoiRequest;

	private static AlarmManager alarmManager;

	public static void openSession(Context context, String type, String screen) {
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
		}
		// cancel any delayed close sessions
		Intent intent = new Intent(context, CloseSesionBroadcastReciever.class);
		// The intent and REQUEST_CODE match those built in closeDelayed, so this PendingIntent
		// matches the alarm set there and cancel stops that pending close broadcast.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				REQUEST_CODE, intent, 0);
		alarmManager.cancel(pendingIntent);

		// A session is created only when none exists, so the type argument is ignored while a
		// session is still open.
		if (session == null) {
			session = new LocalyticsSession(context, type);
		}
		session.openSession(screen);

		// The device id is taken once and kept after closeSession clears session, so deviceId()
		// still returns it between sessions.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = session.getDeviceId();
		}
	}

	private static final int REQUEST_CODE = 1010;

	public static void closeDelayed(Context context) {
		Intent intent = new Intent(context, CloseSesionBroadcastReciever.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				REQUEST_CODE, intent, 0);
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
		}
		// 1000 * 60 * 2 = 120000 ms, two minutes from now, and RTC_WAKEUP fires even while the
		// device sleeps. Calling this again with the same PendingIntent replaces the earlier alarm
		// rather than adding a second one.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ 1000 * 60 * 2, pendingIntent);

	}

	public static void closeSession(String screen) {
		closeSession(screen, true);
	}

	/**
	 * The session is closed, uploaded only when upload is true, then set to null so the next
	 * openSession builds a new one. A second close finds null and only logs an error.
	 */
	public static void closeSession(String screen, boolean upload) {
		synchronized (lock) {
			if (session != null) {
				session.closeSession(screen);
				if (upload) {
					session.upload();
				}
				session = null;
			} else {
				Log.e(TAG, "sesion is null(close called twice)!!!!");
			}
		}
	}

	public static void upload() {
		if (session != null) {
			session.upload();
		}
	}

	public static void tagEvent(String parameterName, String event,
			Map<String, String> attributes, boolean showAttributes) {
		// Without an open session the event is dropped, not queued.
		if (session != null) {
			session.tagEvent(parameterName, event, attributes, showAttributes);
		} else {
			Log.e(TAG, "sesion is null can't send tag event!!!!");
		}
	}

	public static String sessionId() {
		// Returns an empty string, not null, when no session is open.
		return session != null ? session.getSessionID() : "";
	}

	public static String deviceId() {
		return deviceId;
	}

	// //////////////////////////////////////////////////////////
	// Layar events ////
	// //////////////////////////////////////////////////////////

	/**
	 * @param layer
	 *            - the layer launched
	 * @param screen
	 *            - screen from which the layer is launched
	 * @param optionalCategoryName
	 *            - optional category name for category screen
	 */
	public static void tagLaunchLayerEvent(Layer20 layer, String screen,
			String optionalCategoryName) {
		// The layer must be non-null because its name is read directly, and "erv" is added only
		// when a category name is given.
		HashMap<String, String> attributes = new HashMap<String, String>();

		attributes.put("es", screen);
		if (optionalCategoryName != null) {
			attributes.put("erv", optionalCategoryName);
		}
		attributes.put("ev", layer.name);
		tagEvent("- et: ui\n", UI_EVENT_LAUNCH_LAYER, attributes, true);
		// Arms the flag that tagGetPoisEvent reports as "fr" on its next call.
		firstPoiRequest = true;

	}

	public static void tagCloseLayerLayerEvent(Layer20 layer) {
		// A null layer is accepted here and produces a map whose "ev" value is null.
		String layerName = layer != null ? layer.name : null;
		tagEvent("- et: ui\n", UI_EVENT_CLOSE_LAYER, Collections.singletonMap(
				"ev", layerName), true);
	}

	/**
	 * 
	 * @param imageKey
	 *            - the image key of first recognized image layer
	 */
	public static void tagStartTrackingEvent(String imageKey) {
		HashMap<String, String> attributes = new HashMap<String, String>();

		// Assumes the layer handler has a current layer, since its name and status are read
		// without a check.
		Layer20 layer = LayerManager.getLayerManager().layerHandler
				.getCurrentLayer();
		attributes.put("ev", layer.name);
		attributes.put("er", imageKey);
		attributes.put("erv", "" + layer.status);

		// Stored so that tagClickAugmentEvent can report it as "es".
		lastImageKey = imageKey;

		tagEvent("- et: ui\n", UI_EVENT_START_TRACKING, attributes, true);

		// Rendering logging is started only after the tracking event has been tagged.
		RenderingLoggingHelper.start();
	}

	/**
	 * 
	 * @param imageKey
	 *            - image selected
	 */
	public static void tagShowAugmentEvent(POI poi, String imageKey) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("ev", LayerManager.getLayerManager().layerHandler
				.getCurrentLayer().name);
		attributes.put("es", imageKey);
		attributes.put("er", poi.id);
		// Falls back to "image/vnd.layar.generic" when the POI has no object or its content type
		// is empty.
		attributes.put(
				"erv",
				""
						+ ((poi.object != null && !TextUtils
								.isEmpty(poi.object.contentType)) ? poi.object.contentType
								: "image/vnd.layar.generic"));
		tagEvent("- et: ui\n", UI_EVENT_SHOW_AUGMENT, attributes, true);
	}

	/**
	 * 
	 * @param imageKey
	 *            - id of image matched
	 */
	public static void tagVisionMathcEvent(String imageKey) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		Layer20 layer = LayerManager.getLayerManager().layerHandler
				.getCurrentLayer();
		attributes.put("ev", layer.name);
		attributes.put("er", imageKey);
		attributes.put("erv", "" + layer.status);
		tagEvent("- et: ui\n", UI_EVENT_VISION_MATCH, attributes, true);
	}

	public static void tagClickAugmentEvent(String poiId, String contentType) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("ev", LayerManager.getLayerManager().layerHandler
				.getCurrentLayer().name);
		// This is null if no tracking event has set it yet.
		attributes.put("es", lastImageKey);
		attributes.put("er", poiId);
		attributes.put("erv", contentType);

		tagEvent("- et: ui\n", UI_EVENT_CLICK_AUGMENT, attributes, true);
	}

	/**
	 * 
	 * @param responseCode
	 *            - 0 - success
	 * @param key
	 *            - the image key when image recognized or null when not
	 *            recognized or error
	 */
	public static void tagScanEvent(int responseCode, boolean imageRecognized,
			String key, int numberInrange) {
		HashMap<String, String> attributes = new HashMap<String, String>();

		// "sri" is added only for a non-null key, and "nir" only when numberInrange is zero or
		// more. For example, (0, true, "k", -1) gives rc=0, rv=1 and sri=k, with no "nir".
		attributes.put("rc", "" + responseCode);

		attributes.put("rv", imageRecognized ? "1" : "0");
		if (key != null) {
			attributes.put("sri", key);
		}
		if (numberInrange >= 0) {
			attributes.put("nir", "" + numberInrange);
		}

		addLocationAndConnectionParams(attributes);

		// Tagged with the "- et: ai\n" parameter instead of the "- et: ui\n" used by the screen
		// events.
		tagEvent("- et: ai\n", UI_EVENT_SCAN, attributes, true);
	}

	public static void tagGetPoisEvent(int resonseCode, int requestRadius) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		Layer20 layer = LayerManager.getLayerManager().layerHandler
				.getCurrentLayer();
		attributes.put("ln", layer.name);
		attributes.put("ls", "" + layer.status);

		addLocationAndConnectionParams(attributes);
		attributes.put("rc", "" + resonseCode);

		// Only a positive radius is reported, so 0 or a negative value leaves "r" out.
		if (requestRadius > 0) {
			attributes.put("r", "" + requestRadius);

		}
		// "gtp" is "1" exactly when the response code is 0.
		attributes.put("gtp", resonseCode == 0 ? "1" : "0");
		attributes.put("fr", firstPoiRequest ? "1" : "0");
		if (firstPoiRequest)
			firstPoiRequest = false;

		// This event passes a null event name and relies only on the parameter string and
		// attributes.
		tagEvent("- et: gp\n", null, attributes, true);

	}

	/**
	 * Location fields are added only when a current location exists, but "cty" is always added.
	 */
	private static void addLocationAndConnectionParams(
			HashMap<String, String> attributes) {
		Location currentLocation = LayerManager.getLayerManager().mSensorHelper
				.getCurrentLocation();

		if (currentLocation != null) {
			attributes.put("lat", "" + currentLocation.getLatitude());
			attributes.put("lon", "" + currentLocation.getLongitude());

			if (currentLocation.hasAltitude()) {
				// Altitude and accuracy are truncated to int, so an altitude of 12.9 is stored as
				// "12".
				attributes.put("alt", "" + (int) currentLocation.getAltitude());
			}

			if (currentLocation.hasAccuracy()) {
				attributes.put("ac", "" + (int) currentLocation.getAccuracy());
			}

			// set lso = 0 if there is no provider
			int locationProviderInt = 0;
			// "lso" is 1 for GPS, 2 for the network provider and 0 for any other provider.
			if (LocationManager.GPS_PROVIDER.equals(currentLocation
					.getProvider())) {
				locationProviderInt = 1;
			} else if (LocationManager.NETWORK_PROVIDER
					.equals(currentLocation.getProvider())) {
				locationProviderInt = 2;
			}

			attributes.put("lso", "" + locationProviderInt);

			// getFromLocation blocks the calling thread while the address is looked up. An
			// IOException is swallowed, which leaves "lco" and "lci" out.
			Geocoder geocoder = new Geocoder(App.getInstance());
			List<Address> addresses;
			try {
				addresses = geocoder.getFromLocation(
						currentLocation.getLatitude(),
						currentLocation.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address address = addresses.get(0);
					// Either value can be stored as null when the returned address lacks it.
					attributes.put("lco", address.getCountryCode());
					attributes.put("lci", address.getLocality());
				}
			} catch (IOException e) {
			}

		}
		// set cty type = 0 if there is no connection
		int typeId = 0;
		ConnectivityManager connMgr = App.getConnectivityManager();
		NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();

		if (activeNetworkInfo != null) {
			// "cty" is 1 for Wi-Fi, 2 for mobile, and stays 0 for other types or when there is no
			// active network.
			switch (activeNetworkInfo.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
				typeId = 2;
				break;
			case ConnectivityManager.TYPE_WIFI:
				typeId = 1;
				break;
			default:
				break;
			}
		}
		attributes.put("cty", "" + typeId);
	}
}
