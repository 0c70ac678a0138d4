/*
 * Reply to an account verification request, carrying the fields of the generic Response.
 */
package com.pelvalia.data.user;

import com.pelvalia.data.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyAccountResponse extends Response {

	/**
	 * Parses the common Response fields and wraps them, adding no fields of its own.
	 */
	public static VerifyAccountResponse parse(JSONObject jsonObject) throws JSONException {
		return new VerifyAccountResponse(Response.parse(jsonObject));
	}

	public VerifyAccountResponse(int responseCode) {
		super(responseCode);
	}

	public VerifyAccountResponse(Response response) {
		super(response);
	}

}
