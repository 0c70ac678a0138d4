/*
 * Response type for share-layer requests. It parses the common response fields through
 * Response.parse and wraps the result via the copying constructor, adding only a success code of
 * 0.
 */
package com.pelvalia.data.social;

import com.pelvalia.data.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareLayerResponse extends Response {
    public static final int RESPONSE_OK = 0;

    public ShareLayerResponse(int responseCode) {
        super(responseCode);
    }

    public ShareLayerResponse(Response response) {
        super(response);
    }

    public static ShareLayerResponse parse(JSONObject json) throws JSONException {
        return new ShareLayerResponse(Response.parse(json));
    }
}
