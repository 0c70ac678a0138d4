/*
 * Result of associating a social account. It copies the response code and message from a generic
 * Response and, only when the base response reports success, also reads a required "url" field. A
 * missing url then throws JSONException.
 */
package com.pelvalia.data.social;

import com.pelvalia.data.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialAssociateResponce extends Response {
    public String url;

    public SocialAssociateResponce(int responseCode) {
        super(responseCode);
    }

    public SocialAssociateResponce(Response response) {
        super(response.getResponseCode());
        this.setResponseMessage(response.getResponseMessage());
    }

    public static SocialAssociateResponce parse(JSONObject json) throws JSONException {
        SocialAssociateResponce sar = new SocialAssociateResponce(Response.parse(json));

        if (sar.isSuccessful()) {
            sar.url = json.getString("url");
        }
        return sar;
    }
}
