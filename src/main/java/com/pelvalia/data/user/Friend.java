/*
 * Holds one friend entry built from a JSON object: parse reads the required id, name and
 * layar_friend fields and leaves sendInvite false.
 */
package com.pelvalia.data.user;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend
{
    public String id;
    public String fullname;
    public boolean isOnLayar;
    public boolean sendInvite;

    public static Friend parse(JSONObject json) throws JSONException
    {
        final Friend result = new Friend();
        result.id = json.getString("id");
        result.fullname = json.getString("name");
        result.isOnLayar = json.getBoolean("layar_friend");

        return result;
    }
}
