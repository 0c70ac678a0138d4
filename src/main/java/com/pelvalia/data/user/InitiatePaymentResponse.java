/*
 * Parses a payment-start reply. The shared fields come from Response.parse, and only a successful
 * result also takes its url from the "URL" key, which must then be present or a JSONException is
 * thrown.
 */
package com.pelvalia.data.user;

import com.pelvalia.data.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class InitiatePaymentResponse extends Response
{
    private static final String URL = "URL";

    /**
     * Stays null for unsuccessful results and for objects built from a response code.
     */
    private String url;

    /**
     * Parses Response from JSON data
     * 
     * @throws JSONException when serialization could not be executed
     */
    public static Response parse(JSONObject response) throws JSONException
    {
        // Returns the parseSpecific result typed as the base Response.
        return parseSpecific(response);
    }
    
    public static InitiatePaymentResponse parseSpecific(JSONObject jReponse) throws JSONException
    {
        final Response response = Response.parse(jReponse);
        final InitiatePaymentResponse resultResponse = new InitiatePaymentResponse(response);

        if(resultResponse.isSuccessful())
        {
            resultResponse.setUrl(jReponse.getString(URL));
        }

        return resultResponse;
    }

    public InitiatePaymentResponse(int responseCode)
    {
        super(responseCode);
    }

    public InitiatePaymentResponse(Response response)
    {
        super(response);
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }
}
