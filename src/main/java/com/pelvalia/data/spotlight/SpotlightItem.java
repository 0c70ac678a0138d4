/*
 * Base stream item holding the fields every entry shares. parse fills an instance the caller
 * already made, and SpotlightPOI.parse calls it on its own new object before reading its own keys;
 * getType reports the kind, here unknown.
 */
package com.pelvalia.data.spotlight;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotlightItem {
	public static String TYPE_UNKNOWN = "unknown";
	public static String TYPE_CLUSTER = "cluster";
	public static String TYPE_POI = "poi";
	public static String TYPE_NOTIFICATION = "notification";

	@Deprecated
	public static String TYPE_MOB = "mob";

	public String id;
	public String title;
	public double latitude;
	public double longitude;
	public int alt;
	public int relativeAlt;
	public boolean favorite;
	public boolean search;
	public boolean temp;

	public static void parse(JSONObject jobj, SpotlightItem spotlightItem) throws JSONException {
		spotlightItem.id = jobj.getString("id");
		spotlightItem.title = jobj.getString("title");
		// Coordinates arrive as microdegrees
		spotlightItem.latitude = jobj.getDouble("lat") / 1E06;
		spotlightItem.longitude = jobj.getDouble("lon") / 1E06;
		spotlightItem.alt = jobj.optInt("alt");
		spotlightItem.relativeAlt = jobj.optInt("relative_alt");
	}

	public String getType() {
		return TYPE_UNKNOWN;
	}
}
