/*
 * Turns a server JSON reply into a category list. Response.parse reads the status fields first.
 * Only a successful status leads on to reading the language, the icon base URL, the category array
 * and an optional modification time.
 */
package com.pelvalia.data.category;

import com.pelvalia.data.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesResponse extends Response
{
    public ArrayList<Category> categories;
    public String language;
    public String baseURL;
    public long modifiedAt;

    public static Response parse(JSONObject category) throws JSONException
    {
        return CategoriesResponse.parseCategories(category);
    }

    public CategoriesResponse(int code)
    {
        super(code);
    }

    public CategoriesResponse(Response response)
    {
        super(response);
    }

    public static CategoriesResponse parseCategories(JSONObject jObject) throws JSONException
    {
        // The base fields are copied through the Response constructor. On a failed status, the
        // category fields stay null, or 0 for modifiedAt.
        CategoriesResponse response = new CategoriesResponse(Response.parse(jObject));

        if (response.isSuccessful())
        {
            response.language = jObject.getString("lang");
            response.baseURL = jObject.getString("baseUrl");
            response.categories = parseItems(jObject.getJSONArray("categories"));
            // optLong yields 0 when modified_at is absent, whereas a missing lang, baseUrl or
            // categories key throws JSONException.
            response.modifiedAt = jObject.optLong("modified_at");
        }

        return response;
    }

    public static ArrayList<Category> parseItems(JSONArray jArray) throws JSONException
    {
        ArrayList<Category> categories = new ArrayList<Category>();

        // Each element is cast to JSONObject, so a non-object entry raises ClassCastException
        // rather than JSONException.
        for (int i = 0; i < jArray.length(); i++)
            categories.add(Category.parse((JSONObject) jArray.get(i)));

        return categories;
    }
}
