/*
 * Maps a user account between JSON and fields. parse reads a JSONObject into a new User, asJSON
 * writes one back out as a string, and the getters hand out the stored values. The state is kept
 * as the raw string and is turned into a UserState only when getState is called, so a missing or
 * unknown value is judged on each read rather than at parse time.
 */
package com.pelvalia.data.user;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A user account as the user service describes it. parse and asJSON use the same keys, so a user
 * stored with asJSON reads back unchanged.
 */
public class User {

    private String username;
    private String accessToken;
    private String email;
    private String firstName;
    private String lastName;
    private String countryCode;
    private String state;
    private boolean devSettings;
    private boolean staffAccount;
    private ArrayList<String> socialNetworks = new ArrayList<String>();

    /**
     * Only "username" is required; a missing state reads as activated (UserState.parse).
     */
    public static User parse(JSONObject json) throws JSONException {
        User user = new User();
        // getString throws JSONException when the key is absent, so a user with no username is
        // never built.
        user.username = json.getString("username");
        // Each optional string is null when its key is absent.
        user.accessToken = json.optString("accessToken", null);
        user.email = json.optString("email", null);
        user.firstName = json.optString("firstName", null);
        user.lastName = json.optString("lastName", null);
        user.countryCode = json.optString("countryCode", null);
        user.state = json.optString("state", null);
        user.devSettings = json.optBoolean("devSettings", false);
        user.staffAccount = json.optBoolean("staffAccount", false);
        JSONArray socials = json.optJSONArray("socialNetworks");
        // A missing or non-array socialNetworks leaves the list empty rather than null; the null
        // check sits in the loop condition.
        for (int i = 0; socials != null && i < socials.length(); i++) {
            user.socialNetworks.add(socials.getString(i));
        }
        return user;
    }

    /** Null for no user. */
    public static String asJSON(User user) throws JSONException {
        // No user gives a null string rather than the text "null".
        if (user == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("username", user.username);
        // putOpt leaves the key out when the value is null, which parse in turn reads back as
        // null.
        json.putOpt("accessToken", user.accessToken);
        json.putOpt("email", user.email);
        json.putOpt("firstName", user.firstName);
        json.putOpt("lastName", user.lastName);
        json.putOpt("countryCode", user.countryCode);
        json.putOpt("state", user.state);
        json.put("devSettings", user.devSettings);
        json.put("staffAccount", user.staffAccount);
        json.put("socialNetworks", new JSONArray(user.socialNetworks));
        return json.toString();
    }

    public String getUsername() {
        return username;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public UserState getState() {
        // Parsed again on every call from the stored string.
        return UserState.parse(state);
    }

    public boolean isDevSettings() {
        return devSettings;
    }

    public boolean isStaffAccount() {
        return staffAccount;
    }

    /**
     * The live list: callers add and remove the networks they link or unlink.
     */
    public ArrayList<String> getSocialNetworks() {
        return socialNetworks;
    }
}
