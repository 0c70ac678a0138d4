/*
 * Parses a login reply. After Response.parse fills the shared fields, a successful result also
 * reads the "token" string and the "user" object, both required, into the token and user fields.
 */
package com.pelvalia.data.user;

import com.pelvalia.data.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse extends Response
{
	/**
	 * token and user stay null when the result was not successful or the object was built from a
	 * code.
	 */
	private String token;
	private User user;
	
	/**
	 * Parses Response from JSON data
	 * @throws org.json.JSONException when serialization could not be executed
	 */
	public static Response parse(JSONObject response) throws JSONException
	{
		return parseSpecific(response);
	}

    public static LoginResponse parseSpecific(JSONObject jReponse) throws JSONException
    {
        final Response response = Response.parse(jReponse);
        final LoginResponse resultResponse = new LoginResponse(response);
        
        if(resultResponse.isSuccessful())
        {
        	resultResponse.setToken(jReponse.getString("token"));
            resultResponse.setUser(User.parse(jReponse.getJSONObject("user")));
        }

        return resultResponse;
    }

	public LoginResponse(int responseCode)
	{
		super(responseCode);
	}

	public LoginResponse(Response response)
	{
		super(response);
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public String getToken()
	{
		return token;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	public User getUser()
	{
		return user;
	}
}
