/*
 * POI kind of stream item, built from JSON. parse first fills the shared fields through
 * SpotlightItem.parse, then reads layer, text lines, flags, tags, features, image and category.
 * hasDetails and its helpers tell whether there is anything to show besides the title.
 */
package com.pelvalia.data.spotlight;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotlightPOI extends SpotlightItem {
	
	public static final String TAG_3D = "3d";
	public static final String TAG_VIDEO = "video";
	public static final String TAG_AUDIO = "audio";
	public static final String TAG_IMAGE = "image";

	public boolean priced = false;

	public String layerName;
	public String layerTitle;
	public String poiId;
	public String line2;
	public String line3;
	public String line4;
	public String imageURL = "";
	public boolean displayFull = true;
	public String features = "";
	public String tags;
	public String attribution;
	
	public int categoryId;

	public static SpotlightPOI parse(JSONObject jobj) throws JSONException {
		SpotlightPOI spotlightPOI = new SpotlightPOI();
		SpotlightItem.parse(jobj, spotlightPOI);

		// getString and getInt keys are required and throw JSONException when missing; opt keys
		// fall back to empty, false or, for displayFull, true.
		spotlightPOI.layerName = jobj.getString("layerName");
		spotlightPOI.layerTitle = jobj.getString("layerTitle");
		spotlightPOI.priced = jobj.optBoolean("priced");
		spotlightPOI.attribution = jobj.optString("attribution");
		spotlightPOI.poiId = jobj.getString("poiId");
		spotlightPOI.line2 = jobj.optString("line2");
		spotlightPOI.line3 = jobj.optString("line3");
		spotlightPOI.line4 = jobj.optString("line4");
		spotlightPOI.displayFull = jobj.optBoolean("displayFull", true);

		if(jobj.has("tags")) {
			// Joins the array with commas, e.g. ["video","3d"] gives "video,3d" and an empty array
			// gives ""; without the key tags stays null, while features keeps "".
			spotlightPOI.tags = "";
			JSONArray tags = jobj.getJSONArray("tags");
			int length = tags.length();
			for (int i = 0; i < length; i++) {
				spotlightPOI.tags += tags.getString(i);
				if (i != length - 1) {
					spotlightPOI.tags += ",";
				}
			}
		}
		if(jobj.has("features")) {
			spotlightPOI.features = "";
			JSONArray features = jobj.getJSONArray("features");
			int length = features.length();
			for (int i = 0; i < length; i++) {
				spotlightPOI.features += features.getString(i);
				if (i != length - 1) {
					spotlightPOI.features += ",";
				}
			}
		}
		spotlightPOI.imageURL = jobj.optString("imageURL");
		// The category comes from the JSON key type, not from getType, which returns TYPE_POI
		// here.
		spotlightPOI.categoryId = jobj.getInt("type");
		return spotlightPOI;
	}
	
	@Override
	public String getType() {
		return TYPE_POI;
	}

	public boolean hasDetails() {
		return hasTextDetails() || hasImage();
	}
	
	public boolean hasTextDetails() {
		// True when at least one of line2, line3 or line4 is non-empty.
		return !(TextUtils.isEmpty(line2) && TextUtils.isEmpty(line3) && TextUtils.isEmpty(line4));
	}

	public boolean hasImage() {
		return !TextUtils.isEmpty(imageURL);
	}
}
