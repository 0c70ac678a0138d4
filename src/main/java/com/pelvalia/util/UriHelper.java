package com.pelvalia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelvalia.App;
import com.pelvalia.data.user.UserManager;
import com.pelvalia.localytics.LocalyticsHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for URI utilities
 */
public class UriHelper {
	private static final String TAG = Logger.generateTAG(UriHelper.class);

	// param names
	private static final String PARAM_PHONE_ID = "phoneId";
	private static final String PARAM_VERSION = "version";
	private static final String PARAM_CC = "countryCode";
	private static final String PARAM_LOCAL_CC = "localCountryCode";
	private static final String PARAM_LANG = "lang";

	private static final String PARAM_LAT = "lat";
	private static final String PARAM_LON = "lon";
	private static final String PARAM_ALT = "alt";

	private static final long UPDATE_LOCATION_SHORT = 5 * 1000;
	private static final long UPDATE_LOCATION_LONG = 15 * 1000;

	private static UriHelper sInstance = null;
	private final UserManager mUserManager;
	private final SharedPreferences mPrefs;
	private final Geocoder mGeoCoder;
	private SensorHelper mSensorHelper;
	private final LocationUpdater mLocationUpdater;

	public static final String API_PATTERN_LANGUAGE = "<lang>";
	public static final String API_PATTERN_LAYERNAME = "<layername>";

	/**
	 * The current country code - defaults to "intl".
	 */
	public String countryCode = "intl";
	public boolean isCountryCodeSet = false;
	public String localCountryName = null;
	public String localCountryCode = null;

	public String lang = null;

	private UriHelper(Context context) {
		mUserManager = new UserManager(context);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mGeoCoder = new Geocoder(context);
		mLocationUpdater = new LocationUpdater();
		new Thread(new Runnable() {
			@Override
			public void run() {
				mSensorHelper = App.getSensorHelper();
			}
		}).start();
	}

	/**
	 * Each MESSAGE_UPDATE runs the geocoder lookup on a fresh thread, because
	 * Geocoder.getFromLocation blocks on I/O and must stay off the handler's thread. Retries go
	 * back through delay(), so at most one pending message is queued at a time.
	 */
	private class LocationUpdater extends Handler {

		private static final int MESSAGE_UPDATE = 123;

		@Override
		public void handleMessage(Message msg) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// mSensorHelper is assigned by the background thread started in the
						// constructor. Until that thread has run, poll again in
						// UPDATE_LOCATION_SHORT (5 s).
						if (mSensorHelper == null) {
							delay(UPDATE_LOCATION_SHORT);
							return;
						} else {
							Location location = mSensorHelper.getCurrentLocation();
							if (location == null) {
								delay(UPDATE_LOCATION_SHORT);
								return;
							}
							List<Address> addresses = mGeoCoder.getFromLocation(location.getLatitude(),
									location.getLongitude(), 1);
							if (addresses == null || addresses.isEmpty()) {
								delay(UPDATE_LOCATION_SHORT);
								return;
							}
							Address address = addresses.get(0);
							final String cc = address.getCountryCode();
							// A new local country only overwrites countryCode while no SIM, CDMA
							// or developer setting has fixed it (isCountryCodeSet false).
							if (localCountryCode == null || !localCountryCode.equals(cc)) {
								localCountryCode = cc;
								if (!isCountryCodeSet) {
									countryCode = cc;
								}
								localCountryName = address.getCountryName();
							}
							// Covers a repeat of the same country code whose name was never filled
							// in, for example when _init set localCountryCode from the network ISO
							// but left localCountryName null.
							if (localCountryName == null)
								localCountryName = address.getCountryName();
							Log.d(TAG, "Country code: " + countryCode);
							// Success ends polling. Only a later update() or postUpdate() starts
							// it again.
							cancel();
						}
					} catch (IllegalArgumentException e) {
						// IAE happens when our lat/lon is bogus
						cancel();
					} catch (IOException e) {
						// Geocoder I/O failures, such as no network, are transient, so retry
						// rather than give up.
						delay(UPDATE_LOCATION_SHORT);
					}
				}
			}).start();
		}

		/**
		 * Drops any queued or delayed update so the lookup runs once, immediately.
		 */
		public void update() {
			cancel();
			sendEmptyMessage(MESSAGE_UPDATE);
		}

		public void postUpdate(long delayMillis) {
			cancel();
			sendEmptyMessageDelayed(MESSAGE_UPDATE, delayMillis);
		}

		public void cancel() {
			removeMessages(MESSAGE_UPDATE);
		}

		/**
		 * Like postUpdate, this cancels first, so a retry from an earlier run replaces any pending
		 * message instead of queuing next to it.
		 */
		private void delay(long delayMillis) {
			cancel();
			sendEmptyMessageDelayed(MESSAGE_UPDATE, delayMillis);
		}
	}

	/**
	 * Throws until initialize(Context) has been called at least once.
	 */
	public static UriHelper getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("Please call " + UriHelper.class + ".initialize(context) "
					+ "before using getInstance()");
		}
		return sInstance;
	}

	/**
	 * The instance is created once, but _init runs on every call. Each call re-reads the
	 * telephony, locale and preference values and restarts location polling.
	 */
	public static UriHelper initialize(Context context) {
		if (sInstance == null) {
			sInstance = new UriHelper(context);
		}
		sInstance._init(context);
		return sInstance;
	}

	public void updateLocationValues() {
		mLocationUpdater.update();
	}

	/**
	 * Replaces <lang> in URI with the current language code
	 * 
	 * @param uri
	 *            with <lang> placeholder
	 * @return URI with inserted language string
	 */
	public String fixLanguage(String uri) {
		// _getLang may call App.onLanguageChanged as a side effect.
		return uri.replace(API_PATTERN_LANGUAGE, _getLang());
	}

	/**
	 * Replaces <layername> in action URIs
	 * 
	 * @param layerName
	 *            name to insert
	 * @return URI with inserted layer name string
	 */
	public String fixLayer(String uri, String layerName) {
		// layerName is inserted verbatim, without any URI encoding.
		return uri.replace(API_PATTERN_LAYERNAME, layerName);
	}

	/**
	 * Adds the point location to the URI.
	 * 
	 * @param uri
	 *            URI to amend
	 * @param point
	 *            location to add; nothing is added if null
	 * @return the amended URI
	 */
	public Uri.Builder appendLocationParams(final Uri.Builder uri, final Location point) {
		if (point != null) {
			if (point.hasAltitude()) {
				return appendLocationParams(uri, point.getLatitude(), point.getLongitude(), point.getAltitude());
			} else {
				return appendLocationParams(uri, point.getLatitude(), point.getLongitude());
			}
		}
		return uri;
	}

	/**
	 * Adds the point location to the URI.
	 * 
	 * @param target
	 *            URI to amend
	 * @return the amended URI
	 */
	public Uri.Builder appendLocationParams(final Uri.Builder target, final double lat, final double lon) {
		target.appendQueryParameter(PARAM_LAT, Double.toString(lat));
		target.appendQueryParameter(PARAM_LON, Double.toString(lon));
		return target;
	}

	/**
	 * Adds the point location to the URI, with the altitude rounded.
	 * 
	 * @param target
	 *            URI to amend
	 * @return the amended URI
	 */
	public Uri.Builder appendLocationParams(final Uri.Builder target, final double lat, final double lon,
			final double alt) {
		target.appendQueryParameter(PARAM_LAT, Double.toString(lat));
		target.appendQueryParameter(PARAM_LON, Double.toString(lon));
		// Altitude is rounded to whole units, for example 12.6 becomes "13" and -0.4 becomes "0".
		target.appendQueryParameter(PARAM_ALT, Long.toString(Math.round(alt)));
		return target;
	}

	/**
	 * Adds the point location and radius to the URI.
	 * 
	 * @param target
	 *            URI to amend
	 * @return the amended URI
	 */
	public Uri.Builder appendLocationParams(final Uri.Builder target, final double lat, final double lon,
			final int radius) {
		// The radius is sent as a plain integer string, for example 500 becomes "500".
		appendLocationParams(target, lat, lon).appendQueryParameter("radius", "" + radius);
		return target;
	}

	public Uri getAboutUri() {
		Uri.Builder b = new Uri.Builder().scheme("https").authority("dev.example")
				.path("/resources/documents/about");
		appendBasicParams(b);
		b.appendQueryParameter("versionstring", "6.2.3");
		b.appendQueryParameter("version", "6.2");
		return b.build();
	}

	/**
	 * Adds the basic parameters to the set of params.
	 * 
	 * @param params
	 *            list to amend
	 */
	public void appendBasicParams(final ArrayList<NameValuePair> params) {
		params.addAll(basicParameters(false));
	}

	/**
	 * Adds the basic parameters to the set of params.
	 * 
	 * @param params
	 *            JSON object to amend
	 */
	public void appendBasicParams(final JSONObject params) {
		try {
			// A JSONException from put() abandons the remaining pairs silently. The pairs already
			// put stay in the object.
			final ArrayList<NameValuePair> pairs = basicParameters(false);
			for (NameValuePair pair : pairs) {
				params.put(pair.getName(), pair.getValue());
			}
		} catch (JSONException e) {
			// ignored.
		}
	}

	/**
	 * Adds the basic parameters to the URI
	 * 
	 * @param target
	 *            URI to amend
	 */
	public void appendBasicParams(final Uri.Builder target) {
		appendBasicParams(target, false);
	}

	/**
	 * Adds the basic parameters to the URI
	 * 
	 * @param target
	 *            URI to amend
	 * @param includeUserCountryCode
	 *            whether to use the logged-in user's country code
	 */
	public void appendBasicParams(final Uri.Builder target, boolean includeUserCountryCode) {
		final ArrayList<NameValuePair> params = basicParameters(includeUserCountryCode);
		for (NameValuePair pair : params) {
			target.appendQueryParameter(pair.getName(), pair.getValue());
		}
	}

	/**
	 * Adds the basic parameters to the multipart form
	 * 
	 * @param target
	 *            form to amend
	 */
	public void appendBasicParams(final MultipartEntity target) {
		final ArrayList<NameValuePair> params = basicParameters(false);
		for (NameValuePair pair : params) {
			try {
				// A pair whose StringBody cannot be created is skipped, and the other parts are
				// still added.
				target.addPart(pair.getName(), new StringBody(pair.getValue()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The order is phoneId, version, countryCode, lang, then localCountryCode when known, then
	 * auth pairs. Callers that build URIs get the same order in the query string.
	 */
	private ArrayList<NameValuePair> basicParameters(boolean includeUserCountryCode) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_PHONE_ID, LocalyticsHelper.deviceId()));
		params.add(new BasicNameValuePair(PARAM_VERSION, "6.2"));
		params.add(new BasicNameValuePair(PARAM_CC, getCountryCode(includeUserCountryCode)));
		params.add(new BasicNameValuePair("lang", _getLang()));
		if (localCountryCode != null) {
			params.add(new BasicNameValuePair(PARAM_LOCAL_CC, localCountryCode));
		}
		// add auth parameters
		params.addAll(mUserManager.authenticationParameters());
		return params;
	}

	/**
	 * The user country code is used only when withUser is set and a user is logged in. Otherwise
	 * the device-derived countryCode is returned.
	 */
	public String getCountryCode(boolean withUser) {
		String ccode;
		if (withUser) {
			UserManager um = App.getUserManager();
			if (um.isLoggedIn() && um.getLoggedInUser() != null) {
				ccode = um.getLoggedInUser().getCountryCode();
			} else {
				ccode = countryCode;
			}
		} else {
			ccode = countryCode;
		}
		return ccode;
	}

	/**
	 * Add parameters specified in action to the URI.
	 * 
	 * @param uri
	 *            URI to amend
	 * @param actionParams
	 *            JSON array of parameter names
	 */
	public String appendActionParams(final String uri, final String actionParams) {
		Map<String, String> params = parseActionParams(actionParams);
		Uri.Builder uriBuilder = new Uri.Builder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			uriBuilder.appendQueryParameter(e.getKey(), e.getValue());
		}
		return appendQueryString(uri, uriBuilder);
	}

	/**
	 * Returns an empty map for null, empty or malformed JSON. Names with no known value, or whose
	 * value is currently null, are left out. A duplicate name keeps a single entry.
	 */
	public Map<String, String> parseActionParams(final String actionParams) {
		Map<String, String> params = new HashMap<String, String>();
		try {
			if (actionParams != null && !"".equals(actionParams)) {
				JSONArray ar = new JSONArray(actionParams);
				int size = ar.length();
				if (size != 0) {
					for (int i = 0; i < size; i++) {
						String e = ar.getString(i);
						if (e != null) {
							String v = getParamValue(e);
							if (v != null) {
								params.put(e, v);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// ignore
		}
		return params;
	}

	public HttpPost addActionParams(final HttpPost post, final String actionParams) {
		try {
			Map<String, String> params = parseActionParams(actionParams);
			// When no parameter resolves, the post keeps whatever entity it already had.
			if (params.size() > 0) {
				ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> e : params.entrySet()) {
					pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
				}

				UrlEncodedFormEntity formentity = new UrlEncodedFormEntity(pairs);
				post.setEntity(formentity);
			}
		} catch (UnsupportedEncodingException e) {
			// ignore
		}
		return post;
	}

	/**
	 * Builds the query from an empty Builder, so the string is "?a=1&b=2". substring(1) drops that
	 * "?" when the URL already has one. For example, "x?y=1" plus "?a=1" gives "x?y=1&a=1", "x?"
	 * gives "x?a=1", and "x" gives "x?a=1".
	 */
	private String appendQueryString(String url, Uri.Builder additional) {
		String queryString = additional.build().toString();
		String res = url;
		if (!"".equals(queryString)) {
			if (url.contains("?")) {
				// The contains("?") check above guarantees url is non-empty here.
				char lastChar = url.charAt(url.length() - 1);
				if (lastChar == '?' || lastChar == '&') {
					res = res + queryString.substring(1);
				} else {
					res = res + '&' + queryString.substring(1);
				}
			} else {
				res = res + queryString;
			}
		}
		return res;
	}

	/**
	 * Get the value of a parameter as specified by param. Parameter types
	 * handled are specified in this function: see if/else list.
	 * 
	 * @param paramName
	 *            Could be any of the PARAM_ constants
	 * @return The value if param is found, else null.
	 */
	private String getParamValue(final String paramName) {
		String ret = null;
		if (paramName != null) {
			if (PARAM_LAT.equals(paramName)) {
				SensorHelper sm = App.getSensorHelper();
				Location loc = sm.getCurrentLocation();
				if (loc != null) {
					// Reads the current location again instead of using loc. This returns the
					// value of that second read.
					ret = Double.toString(sm.getCurrentLocation().getLatitude());
				}
			} else if (PARAM_LON.equals(paramName)) {
				SensorHelper sm = App.getSensorHelper();
				Location loc = sm.getCurrentLocation();
				if (loc != null) {
					ret = Double.toString(sm.getCurrentLocation().getLongitude());
				}
			} else if (PARAM_ALT.equals(paramName)) {
				SensorHelper sm = App.getSensorHelper();
				Location loc = sm.getCurrentLocation();
				if (loc != null) {
					ret = Double.toString(sm.getCurrentLocation().getAltitude());
				}
			} else if (PARAM_LANG.equals(paramName)) {
				// This returns the stored field, which may still be null if _getLang has not run,
				// and in that case the parameter is omitted.
				ret = lang;
			} else if (PARAM_CC.equals(paramName)) {
				ret = countryCode;
			} else if (PARAM_LOCAL_CC.equals(paramName)) {
				ret = localCountryCode;
			} else if (PARAM_VERSION.equals(paramName)) {
				ret = "6.2";
			}
		}
		return ret;
	}

	private void _init(Context context) {
		// Schedules a fallback lookup in UPDATE_LOCATION_LONG (15 s). The update() at the end of
		// _init cancels it and replaces it with an immediate run.
		mLocationUpdater.postUpdate(UPDATE_LOCATION_LONG);
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tel != null) {
			// A SIM country code counts as authoritative (isCountryCodeSet), so geocoding will not
			// override it. The locale fallback can still be overridden.
			if (tel.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				// CDMA phones are treated as US phones
				countryCode = "US";
				isCountryCodeSet = true;
			} else {
				String tempCountryCode = tel.getSimCountryIso().toUpperCase();
				isCountryCodeSet = !TextUtils.isEmpty(tempCountryCode);
				if (isCountryCodeSet) {
					countryCode = tempCountryCode;
				} else {
					countryCode = Locale.getDefault().getCountry().toUpperCase();
				}
				String localCC = tel.getNetworkCountryIso().toUpperCase();
				if (!TextUtils.isEmpty(localCC)) {
					localCountryCode = localCC;
				} else
					localCountryCode = null;
			}
		} else {
			// no phone
			countryCode = Locale.getDefault().getCountry().toUpperCase();
			isCountryCodeSet = false;
			localCountryCode = null;

		}

		// _getLang overwrites lang with the locale-derived code, so after _init lang never stays
		// at the stored preference if that preference differs.
		lang = mPrefs.getString("prefs.location.language", null);
		if (lang == null) {
			_getLang();
		}

		if (mUserManager.isDeveloper()) {
			// let developers set their own country code
			final String choice = mPrefs.getString("prefs.location.countrycode", "AUTO");
			// This comes after the SIM and locale logic, so a developer choice other than "AUTO"
			// wins and locks out geocoder overrides.
			if (!"AUTO".equals(choice)) {
				countryCode = choice;
				isCountryCodeSet = true;
			}
		}
		mLocationUpdater.update();
	}

	/**
	 * Gets the default locale's language code in uppercase (with -CN or -TW
	 * for Chinese) and notifies the app when it differs from the stored
	 * language preference.
	 * 
	 * @return the current language code
	 */
	private synchronized String _getLang() {
		final String selectedLang = mPrefs.getString("prefs.location.language", null);
		lang = selectedLang;
		Locale locale = Locale.getDefault();
		final String newLang = locale.getLanguage().toUpperCase();
		boolean languageChanged = false;
		String finalLang = newLang;
		// Chinese is split by script. Only a locale equal to Locale.SIMPLIFIED_CHINESE gives
		// "ZH-CN", and every other zh locale gives "ZH-TW".
		if ("ZH".equals(newLang)) {
			if (Locale.SIMPLIFIED_CHINESE.equals(locale)) {
				finalLang = finalLang + "-CN";
			} else {
				finalLang = finalLang + "-TW";
			}
		}
		if (lang == null || !finalLang.equals(lang)) {
			lang = finalLang;
			languageChanged = true;
		}
		if (languageChanged) {
			App.onLanguageChanged(finalLang);
		}

		return lang;
	}
}
