/*
 * Server status holder: a code where 0 means success, a message and a notification count. parse
 * accepts either the errorCode/errorString or the responseCode/responseMessage key pair.
 */
package com.pelvalia.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains basic response information.
 * 
 * 
 */
public class Response {
	protected int responseCode;
	protected String responseMessage;
	public int notificationsCount;

	/**
	 * Produces a JSON string such as {"responseCode":3}, or null if building the JSON fails.
	 */
	public static String generateResponse(int code) {
		JSONObject obj = null;
		String result = null;
		try {
			obj = new JSONObject("{}");
			obj.put("responseCode", code);
			result = obj.toString();
		} catch (JSONException e) {
			// Do nothing.
		}
		return result;
	}

	public static Response success() {
		return new Response(0);
	}

	public static Response parse(JSONObject response) throws JSONException {
		int responseCode = -1;
		// errorCode takes priority. If neither code key is present, getInt throws.
		if (response.has("errorCode")) {
			responseCode = response.getInt("errorCode");
		} else {
			responseCode = response.getInt("responseCode");
		}
		Response resp = new Response(responseCode);
		if (response.has("errorString")) {
			resp.responseMessage = response.getString("errorString");
		} else {
			resp.responseMessage = response.optString("responseMessage");
		}
		resp.notificationsCount = response.optInt("notifications_available", 0);
		return resp;
	}

	public Response(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Copies the code, message and notification count from another response.
	 */
	public Response(Response response) {
		this.responseCode = response.responseCode;
		this.responseMessage = response.responseMessage;
		this.notificationsCount = response.notificationsCount;
	}

	public boolean isSuccessful() {
		return getResponseCode() == 0;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

}
