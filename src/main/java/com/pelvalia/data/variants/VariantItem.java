/*
 * A plain holder for one variant entry, filled from a JSON object by parse.
 */
package com.pelvalia.data.variants;

import org.json.JSONException;
import org.json.JSONObject;

public class VariantItem {

	public String name;
	public String title;
	public int type;
	public int status;
	public String publisher;
	public String iconUrl;
	public String shortDescription;
	public long modified;
	
	/**
	 * Each field is read with a throwing getter, so any missing key fails the whole parse. The
	 * icon URL comes from the "icon" key, and type is never set here, so it stays 0.
	 */
	public static VariantItem parse(JSONObject jsonObject) throws JSONException {
		VariantItem item = new VariantItem();
		
		item.status = jsonObject.getInt("status");
		item.publisher = jsonObject.getString("publisher");
		item.name = jsonObject.getString("name");
		item.title = jsonObject.getString("title");
		item.shortDescription = jsonObject.getString("shortDescription");
		item.modified = jsonObject.getLong("modified");
		item.iconUrl = jsonObject.getString("icon");
		
		return item;
	}
}
