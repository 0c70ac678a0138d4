/*
 * Parses the variant-list reply. The shared Response fields are read first, and on success each
 * entry of the "variants" array becomes a Variant through Variant.parse, kept in order in items.
 * VariantCommunicator.getVariants calls parseVariants, and VariantsManager keeps items only from
 * successful responses.
 */
package com.pelvalia.data.variants;

import com.pelvalia.data.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VariantsResponse extends Response {

    public ArrayList<Variant> items;

    public static Response parse(JSONObject o) throws JSONException {
        return parseVariants(o);
    }

    public static VariantsResponse parseVariants(JSONObject o) throws JSONException {
        Response result = Response.parse(o);
        VariantsResponse varResponse = new VariantsResponse(result);
        // items stays null on failure. On success, a missing "variants" array throws JSONException
        // instead of returning a response.
        if (!varResponse.isSuccessful()) {
            return varResponse;
        }

        JSONArray layersObject = o.getJSONArray("variants");
        final int length = layersObject.length();
        varResponse.items = new ArrayList<Variant>();
        for (int i = 0; i < length; i++) {
            final JSONObject variantObject = layersObject.getJSONObject(i);
            final Variant variant = Variant.parse(variantObject);
            varResponse.items.add(variant);
        }

        return varResponse;
    }

    public VariantsResponse(int responseCode) {
        super(responseCode);
    }

    public VariantsResponse(Response parent) {
        super(parent);
    }
}
