/*
 * Wraps a password-reset reply. parseSpecific copies only the shared fields from Response.parse
 * into a ResetPasswordResponse, and parse returns that same object typed as Response, so callers
 * needing the subclass use parseSpecific.
 */
package com.pelvalia.data.user;

import com.pelvalia.data.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordResponse extends Response
{
	/**
	 * Parses Response from JSON data
	 * @throws org.json.JSONException when serialization could not be executed
	 */
	public static Response parse(JSONObject response) throws JSONException
	{
		return parseSpecific(response);
	}
	
	public static ResetPasswordResponse parseSpecific(JSONObject jReponse) throws JSONException
	{
		final Response response = Response.parse(jReponse);
		final ResetPasswordResponse resultResponse = new ResetPasswordResponse(response);
		
		return resultResponse;
	}
	
	public ResetPasswordResponse(int responseCode)
	{
		super(responseCode);
	}

	public ResetPasswordResponse(Response response)
	{
		super(response);
	}
}
