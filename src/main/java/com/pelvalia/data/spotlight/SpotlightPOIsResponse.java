/*
 * Turns a JSON server reply into a typed spotlight response. parseResponse first runs the generic
 * Response parsing, and reads the paging fields, radius, count and items array only when that
 * parsing reports success. Each array entry is routed by its itemType string to the cluster or POI
 * parser, and any other type aborts the whole parse with a JSONException.
 */
package com.pelvalia.data.spotlight;

import com.pelvalia.data.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response to the spotlightPOIs API call
 *
 */
public class SpotlightPOIsResponse extends Response {

    /**
     * When the reply has no morePages key, morePages stays false and nextPageKey stays null.
     */
    public boolean morePages = false;
    public String nextPageKey;
    public int radius;
    public int numFound;
    public ArrayList<SpotlightItem> items;

    public SpotlightPOIsResponse(Response response) {
        super(response);
    }

    public SpotlightPOIsResponse(int code) {
        super(code);
    }

    public static Response parse(JSONObject object) throws JSONException {
        return parseResponse(object);
    }

    public static SpotlightPOIsResponse parseResponse(JSONObject responseObj) throws JSONException {
        //generic server message parsing
        SpotlightPOIsResponse response = new SpotlightPOIsResponse(Response.parse(responseObj));

        if (response.isSuccessful()) {
            if (responseObj.has("morePages")) {
                response.morePages = responseObj.getBoolean("morePages");
                // nextPageKey must be present whenever morePages is, even when morePages is false,
                // because getString throws if the key is missing.
                response.nextPageKey = responseObj.getString("nextPageKey");
            }
            // -1 marks a radius or count that the reply left out.
            response.radius = responseObj.optInt("radius", -1);
            response.numFound = responseObj.optInt("numFound", -1);

            // On success the items array is required, since getJSONArray throws if it is absent.
            // On failure items stays null.
            JSONArray jsonItems = responseObj.getJSONArray("items");
            response.items = parseItems(jsonItems);
        }

        return response;
    }

    public static ArrayList<SpotlightItem> parseItems(JSONArray jsonItems) throws JSONException {
        ArrayList<SpotlightItem> items = new ArrayList<SpotlightItem>();

        for (int i = 0; i < jsonItems.length(); i++) {
            SpotlightItem item = parseItem(jsonItems.get(i));
            // Null results from the type parsers are dropped, so the list holds only parsed items
            // and can be empty.
            if (item != null) {
                items.add(item);
            }
        }

        return items;
    }

    private static SpotlightItem parseItem(Object jsonItem) throws JSONException {
        SpotlightItem item;
        // An entry that is not a JSON object makes this cast throw a ClassCastException instead of
        // a JSONException.
        JSONObject jsonItemObj = (JSONObject) jsonItem;
        String clientType = jsonItemObj.getString("itemType");
        if (SpotlightItem.TYPE_CLUSTER.equals(clientType)) {
            item = SpotlightCluster.parse(jsonItemObj);

        } else if (SpotlightItem.TYPE_POI.equals(clientType)) {
            item = SpotlightPOI.parse(jsonItemObj);
        } else {
            throw new JSONException("wrong spotlight item type: " + clientType);
        }

        return item;
    }
}
