package com.pelvalia.util;

import android.os.Build;

import com.pelvalia.reflect.ExifWrapper;

/**
 * Compile-time and device-derived settings. Fields computed from Build are fixed once, when the
 * class is first loaded, so later changes on the device are never seen.
 */
public class MyConfig {

	/** Looks for update for the application, disable for debugging */
	public static final boolean SKIP_UPDATE = false;

	/** Enables profiling */
	public static final boolean PROFILING = false;

	/**
	 * Sets the refresh interval for list. Affects also the interval list
	 * refresh cycle
	 */
	public static final long LIST_REFRESH_INTERVAL = 60 * 60 * 1000;

	/** Distance after which the list is refreshed */
	public static final long LIST_REFRESH_DISTANCE = 1000;

	/**
	 * Normal debug, with debug messages
	 * 
	 */
	public static final boolean DEBUG = false;
	/**
	 * Location debug, with more logs about location services
	 */
	public static final boolean DEBUG_LOCATION = false;
	/**
	 * If false it will remove elements from transient cache
	 */
	public static final boolean USE_LAYERS_CACHE = true;
	/**
	 * Make layers persist between app restarts
	 */
	public static final boolean DEMO_PERSIST_CACHE = false;
	/** Number of welcome sequences visible on screen */
	public static final int WELCOME_SEQUENCE_MAX = 4;
	/** Number of recent layers */
	public static final int LAYER_RECENT_MAX = 50;
	/** HTTPS port */
	public static final int SSL_PORT = 443;
	/** Affects data flow, debug variant data flow */
	public static final boolean DEBUG_VARIANTS = false;
	/** Host for the layer service */
	public static final String LAYER_HOST = "dev.arview.example";
	/** Host for the statistics server */
	public static final String LACALYTICS_HOST = "stats.arview.example";
	/** Sets OAuth key and secret */
	public static final String OAUTH_KEY = "YOUR_OAUTH_CONSUMER_KEY";
	/**
	 * Placeholder credentials. OAuthUtilities keeps its own copies of these values, so changing
	 * them here does not change how requests are signed.
	 */
	public static final String OAUTH_SECRET = "YOUR_OAUTH_CONSUMER_SECRET";
	/** Time for ui update after loc/orientation change in milliseconds */
	public static final int UI_UPDATE_DELAY = 20;
	/** Uses color swap instead of blend to optimize on some gpus */
	public static final boolean OPENGL_NOBLEND = false;
	/** Measure render fps */
	public static final boolean OPENGL_MEASURE = false;
	/**
	 * Constant false; nothing in this class reads it.
	 */
	public static final boolean IS_LANDSCAPE_DEVICE = false;
	/** Tracking debug log level */
	public static final int TRACKING_LOG_LEVEL = 0;
	/** Maximum number of targets in the tracking session */
	public static final int TRACKING_MAX_NUMBER_OF_TARGETS = 1;
	/** Whether the Exif API is available */
	public static final boolean USE_EXIF = MyConfig.checkForExifAvailable();
	/** Use fixed location for testing */
	public static final boolean USE_FIXED_LOCATION = false;
	/** Use fixed country for testing */
	public static final boolean USE_FIXED_COUNTRY = false;
	/** How long texture is rendered after is not needed */
	public static final long FADING_TIME = 500;
	/** Use Skyhook service */
	public static final boolean USE_SKYHOOK = false;

	/** Simulates moving */
	public static final boolean FAKE_MOVING = false;
	/** Open GL lighting calculations, disabled on Galaxy devices */
	public static final boolean OPENGL_LIGHTING = !MyConfig.checkForGalaxy();

	/**
	 * Constant true; nothing in this class reads it.
	 */
	public static final boolean HIDE_ELEMENTS_FROM_SCREENSHOT = true;
	/** Forces to change screen orientation to landscape */
	public static final boolean FORCE_LANDSCAPE = MyConfig.checkForLg();
	/** Swaps screenshot colors on Milestone/Droid devices */
	public static final boolean OPENGL_SCREENSHOT_SWAPCOLORS = MyConfig.checkForDroid();
	/** Gyroscope availability */
	public static boolean IS_GYROSCOPE_AVAIBLE = false;
	/**
	 * True only when Build.PRODUCT equals "lge_star"; equals is called on the literal, so a null
	 * product gives false.
	 */
	public static final boolean GYRO_BUG_DEGREES = MyConfig.checkForGyroBugDegrees();

	/** Count http request for debug */
	public static final boolean COUNT_HTTP_REQUESTS = false;

	/** This paths are relative to HOST */
	public static final String UPDATE_PATH = "/resources/update/android/";
	public static final String LOCALYTICS_PATH = "/stats/log/";
	public static final String ABOUT_PATH = "/resources/documents/aboutarview";
	public static final String TERMS_CONDITIONS_PATH = "/resources/documents/terms-4.0/";

	/** Client api version */
	public static final String VERSION_API = "6.2";
	/** Client version */
	public static final String VERSION_CLIENT = "6.2.3";
	/**
	 * Integer version code kept apart from the dotted VERSION_CLIENT string.
	 */
	public static final int LAYAR_CLIENT_5_0_VERSION = 32;

	/** Client user agent */
	public static final String USER_AGENT = "Arview/" + MyConfig.VERSION_CLIENT
			+ " Android/" + Build.VERSION.RELEASE + " ("
			+ Build.BRAND + " " + Build.MODEL + ")";
	/**
	 * Constant true; nothing in this class reads it.
	 */
	public static final boolean USE_GL_RADAR = true;
	/** Skyhook reference */
	public static final String SKYHOOK_REALM = "YOUR_SKYHOOK_REALM";
	/**
	 * Pair of placeholder values kept next to SKYHOOK_REALM.
	 */
	public static final String SKYHOOK_REGISTER_USER = "YOUR_SKYHOOK_USER";
	/** Localytics enabled */
	public static final boolean LOCALYTICS_ENABLED = true;
	/** Localytics timeout */
	public static final int LOCALYTICS_TIMEOUT = 120000;

	/** Platform API level checks */
	public static final boolean SDK5Plus = MyConfig.getSdkVersion() >= 5;
	/**
	 * All three SDK flags go through getSdkVersion, so an unreadable SDK string counts as level 1
	 * and makes every flag false.
	 */
	public static final boolean SDK8Plus = MyConfig.getSdkVersion() >= 8;
	public static final boolean SDK11Plus = MyConfig.getSdkVersion() >= 11;

	/**
	 * These three flags are not final, so code elsewhere can change them at runtime. Readers see
	 * the current value, not a fixed constant.
	 */
	public static boolean VISION_STABILIZATION_ENABLED = false;

	public static boolean USE_ICS_VIDEO_RENDERABLE = true;
	
	public static boolean USE_CAMERA_DELAY = true;

	/** Check for known LG devices */
	public static final boolean checkForLg() {
		// The null check keeps a missing model from throwing while the class loads. startsWith
		// also matches model strings that carry a suffix.
		return Build.MODEL != null
				&& (Build.MODEL.startsWith("LG GW620") || Build.MODEL
						.startsWith("LG KH5200"));
	}

	public static final boolean checkForGyroBugDegrees() {
		// equals is called on the literal, so a null PRODUCT gives false.
		return "lge_star".equals(Build.PRODUCT);
	}

	public static final boolean checkForDroid() {
		// Exact, case-sensitive match. Calling equals on the literals makes a null MODEL give
		// false.
		return "Milestone".equals(Build.MODEL) || "Droid".equals(Build.MODEL);
	}
	public static final boolean checkForGalaxy() {
		// Unlike checkForLg, there is no null guard here. A null MODEL throws, and because
		// OPENGL_LIGHTING calls this, it throws during class loading.
		String model = Build.MODEL.toLowerCase();
		return "galaxy".equals(model) || "gt-i7500".equals(model)
				|| "gt-i5700".equals(model) || "spica".equals(model);
	}

	public static final boolean checkForGalaxyTab() {
		// Lower-cased before comparing, so a model differing only in case still matches.
		String model = Build.MODEL.toLowerCase();
		return "gt-p1000".equals(model);
	}
	
	public static final boolean checkForMoto() {
		// Exact match against the lower-cased model. A longer model string with extra characters
		// does not match.
		String model = Build.MODEL.toLowerCase();
		return "motomb511".equals(model) || "me502".equals(model) || "motome502".equals(model) || "mb502".equals(model) || "motomb502".equals(model);
	}
	public static final boolean checkForAsus() {
		// Exact match of the lower-cased model against this fixed list.
		String model = Build.MODEL.toLowerCase();
		return "transformer tf101".equals(model) || "transformer tf101g".equals(model) || "slider sl101".equals(model) || "slider sl101g".equals(model) || "journey jn101".equals(model);
	}

	/** Parses the SDK level, defaulting to 1 if it can't be read */
	public static final int getSdkVersion() {
		// Falls back to 1 when the SDK string is not a number, which makes every SDKnPlus flag
		// false.
		int sdkAsInt = 1;
		try {
			sdkAsInt = Integer.parseInt(Build.VERSION.SDK);
		} catch (NumberFormatException nfe) {
		}
		return sdkAsInt;
	}

	/** Checks if the Exif library is available on the current API version. */
	public static final boolean checkForExifAvailable() {
		try {
			// Throwable is caught, not just Exception, so a missing class (NoClassDefFoundError)
			// also gives false instead of failing MyConfig's loading.
			ExifWrapper.checkAvailable();
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

}
