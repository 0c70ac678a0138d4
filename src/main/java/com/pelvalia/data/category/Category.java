package com.pelvalia.data.category;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A layer category of the catalogue: its id, its name in the current language, and how many
 * layers it holds.
 */
public class Category {

    public int id;
    public String name;
    public int count;

    public Category(int id, String name, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }

    public static Category parse(JSONObject json) throws JSONException {
        // id and name are required: getInt and getString throw JSONException without them. count
        // is optional and is 0 when missing.
        return new Category(json.getInt("id"), json.getString("name"), json.optInt("count"));
    }
}
