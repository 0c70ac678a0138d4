/*
 * Describes one payment provider and converts it to and from a JSON object using the same five
 * keys, so a string written by toJson can be read back with parse.
 */
package com.pelvalia.data.user;

import com.pelvalia.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProvider
{
    private static final String TAG = Logger.generateTAG(PaymentProvider.class);

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String ICON_URL = "icon_url";
    private static final String BASE_URL = "base_url";
    private static final String DESCRIPTION = "description";

    public String id;
    public String name;
    public String iconURL;
    public String baseURL;
    public String description;

    /**
     * id, name, icon_url and base_url must be present or getString throws JSONException;
     * description is optional and stays null when absent.
     */
    public static PaymentProvider parse(JSONObject jObject) throws JSONException
    {
        final PaymentProvider provider = new PaymentProvider();
        provider.id = jObject.getString(ID);
        provider.name = jObject.getString(NAME);
        provider.iconURL = jObject.getString(ICON_URL);
        provider.baseURL = jObject.getString(BASE_URL);

        if(jObject.has(DESCRIPTION))
            provider.description = jObject.getString(DESCRIPTION);

        return provider;
    }

    /**
     * description is written only when set, mirroring the optional read in parse.
     */
    public String toJson()
    {
        final JSONObject jObject = new JSONObject();

        try
        {
            jObject.put(ID, id);
            jObject.put(NAME, name);
            jObject.put(ICON_URL, iconURL);
            jObject.put(BASE_URL, baseURL);
            if(description != null)
                jObject.put(DESCRIPTION, description);
        } catch (JSONException e)
        {
            // ignored, the object is returned with whatever was put so far
        }

        return jObject.toString();
    }

    /**
     * Builds the icon file name from the height; for example, 48 gives "payment_button_48.png".
     */
    public static String getPaymentIconFilename(int buttonHeight)
    {
        return "payment_button_" + buttonHeight + ".png";
    }
}
