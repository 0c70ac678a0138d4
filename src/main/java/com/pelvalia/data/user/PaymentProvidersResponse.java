/*
 * Parses the payment provider list reply. After Response.parse, a successful result reads
 * modified_at, defaulting to 0, and turns each element of the required providers array into a
 * PaymentProvider.
 */
package com.pelvalia.data.user;

import com.pelvalia.data.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProvidersResponse extends Response
{
    /**
     * Both fields keep their defaults, null and 0, for unsuccessful results; PaymentsManager may
     * later point the list at its own cached list.
     */
    public ArrayList<PaymentProvider> paymentProviders;
    public long modifiedAt;

    /**
     * Parses Response from JSON data
     * @throws JSONException when serialization could not be executed
     */
    public static Response parse(JSONObject response) throws JSONException
    {
        return parseSpecific(response);
    }

    public static PaymentProvidersResponse parseSpecific(JSONObject jReponse) throws JSONException
    {
        final Response response = Response.parse(jReponse);
        final PaymentProvidersResponse resultResponse = new PaymentProvidersResponse(response);

        if (resultResponse.isSuccessful())
        {
            resultResponse.modifiedAt = jReponse.optLong("modified_at", 0);
            final JSONArray jProviders = jReponse.getJSONArray("providers");
            resultResponse.paymentProviders = new ArrayList<PaymentProvider>();
            for(int i = 0; i < jProviders.length(); i++)
            {
                // Each element is cast to JSONObject and parsed; a missing required provider field
                // throws JSONException, which abandons the whole list.
                resultResponse.paymentProviders.add(PaymentProvider.parse((JSONObject) jProviders.get(i)));
            }
        }

        return resultResponse;
    }

    public PaymentProvidersResponse(int responseCode)
    {
        super(responseCode);
    }

    public PaymentProvidersResponse(Response response)
    {
        super(response);
    }

}
