/*
 * Parses a JSON reply into a status plus a list of layers. The base Response fields are read
 * first, and only a successful status leads to reading the "results" array, with each element
 * turned into a Layer20 in order. parse is a Response-typed entry point that just delegates to
 * parseVariantDetails.
 */
package com.pelvalia.data.variants;

import com.pelvalia.data.Response;
import com.pelvalia.data.layer.Layer20;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VariantDetailsResponse extends Response {

    public ArrayList<Layer20> layers;

    public static Response parse(JSONObject o) throws JSONException {
        return parseVariantDetails(o);
    }

    public static VariantDetailsResponse parseVariantDetails(JSONObject o) throws JSONException {
        Response result = Response.parse(o);
        VariantDetailsResponse varResponse = new VariantDetailsResponse(result);
        // On a non-success status, layers stays null, so callers must check isSuccessful before
        // reading it.
        if (!varResponse.isSuccessful()) {
            return varResponse;
        }

        JSONArray layersObject = o.getJSONArray("results");
        final int length = layersObject.length();
        varResponse.layers = new ArrayList<Layer20>();
        for (int i = 0; i < length; i++) {
            final JSONObject layerObject = layersObject.getJSONObject(i);
            final Layer20 layer = Layer20.parseLayer(layerObject);
            varResponse.layers.add(layer);
        }

        return varResponse;
    }

    public VariantDetailsResponse(int responseCode) {
        super(responseCode);
    }

    public VariantDetailsResponse(Response parent) {
        super(parent);
    }
}
