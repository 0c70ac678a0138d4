/*
 * Parses an action description from JSON into a Parcelable model and writes it back out to JSON or
 * a Parcel. fromJson starts from a fresh Action whose field initializers act as defaults and
 * overwrites only the keys present in the JSON. It then hands the filled object to
 * ActionHelper.postProcess before returning it. toJson emits fewer keys than fromJson reads, while
 * writeToParcel writes every field in a fixed order that the reading side must follow.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model class representing an Action.
 */
public class Action implements Parcelable {

    private static final String TAG = Action.class.getSimpleName();

    String uri;

    String label;

    String contentType = "application/vnd.layar.internal";

    HttpMethod2 method = HttpMethod2.GET;

    String params;

    int activityType = 0;

    boolean showActivity = true;

    String activityMessage;

    boolean autoTrigger;

    boolean autoTriggerOnly;

    int autoTriggerRange;

    boolean closeBiw = false;

    /**
     * Package-private, so code outside this package obtains instances through fromJson or CREATOR;
     * until then every field holds its initializer default.
     */
    Action() {

    }

    /**
     * Creates a new {@link Action} object from a JSON object.
     *
     * @param jsonObj the JSON object
     * @return the created {@link Action} object or null (for instance if uri field is not set)
     */
    public static Action fromJson(JSONObject jsonObj) {
        Action action = new Action();
        try {
            // uri is the only required key: getString throws JSONException when it is missing, and
            // the catch below returns null instead of a half-filled Action.
            action.uri = jsonObj.getString("uri");
            action.label = jsonObj.optString("label", action.label);
            action.contentType = jsonObj.optString("contentType", action.contentType);
            try {
                // valueOf needs an exact, case-sensitive constant name, so a name that matches no
                // constant throws and method stays GET; an absent key yields GET's own name.
                action.method = HttpMethod2.valueOf(jsonObj.optString("method", HttpMethod2.GET.name()));
            } catch (IllegalArgumentException e) {
                // Invalid method, keep the default
            }
            action.params = jsonObj.optString("params", action.params);

            action.activityType = jsonObj.optInt("activityType", action.activityType);
            action.showActivity = jsonObj.optBoolean("showActivity", action.showActivity);
            action.activityMessage = jsonObj.optString("activityMessage", action.activityMessage);

            action.closeBiw = jsonObj.optBoolean("closeBiw", action.closeBiw);

            // A specified autoTriggerRange turns on auto triggering, unless autoTrigger says otherwise
            if (jsonObj.has("autoTriggerRange")) {
                action.autoTriggerRange = jsonObj.optInt("autoTriggerRange", action.autoTriggerRange);
                action.autoTrigger = true;
            }

            // This must come after the autoTriggerRange block so an explicit autoTrigger wins:
            // {"autoTriggerRange":50} gives autoTrigger true and range 50, while adding
            // "autoTrigger":false turns it off again but keeps the range of 50.
            action.autoTrigger = jsonObj.optBoolean("autoTrigger", action.autoTrigger);
            action.autoTriggerOnly = jsonObj.optBoolean("autoTriggerOnly", action.autoTriggerOnly);

            // Called only once every field is set, so the helper sees the fully parsed action.
            ActionHelper.postProcess(action);
            return action;
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse Action JSON: ", e);
            return null;
        }
    }

    /**
     * Returns a JSON-representation of the supplied Action object.
     *
     * @param action action
     * @return JSON-representation of the supplied Action object
     */
    public static JSONObject toJson(Action action) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Only these four keys are written; method, params, the activity fields and the
            // auto-trigger fields are left out, so passing this output to fromJson gives those
            // fields their defaults.
            jsonObject.put("uri", action.uri);
            jsonObject.put("activityType", action.activityType);
            jsonObject.put("contentType", action.contentType);
            jsonObject.put("label", action.label);

        } catch (JSONException e) {
            Log.e(TAG, "Failed to create JSON object", e);
        }
        return jsonObject;
    }

    public String getUri() {
        return uri;
    }

    public String getLabel() {
        return label;
    }

    public String getContentType() {
        return contentType;
    }

    public HttpMethod2 getMethod() {
        return method;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getParams() {
        return params;
    }

    public int getActivityType() {
        return activityType;
    }

    public String getActivityMessage() {
        return activityMessage;
    }

    public boolean isCloseBiw() {
        return closeBiw;
    }

    public boolean isAutoTrigger() {
        return autoTrigger;
    }

    public boolean isAutoTriggerOnly() {
        return autoTriggerOnly;
    }

    public int getAutoTriggerRange() {
        return autoTriggerRange;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the Parcel layout: whatever reads it back must consume the same strings
        // and ints in exactly this sequence, and each boolean is sent as the int 1 or 0.
        dest.writeString(uri);
        dest.writeString(label);
        dest.writeString(contentType);
        dest.writeString(method.toString());
        dest.writeString(params);
        dest.writeInt(activityType);
        dest.writeInt(showActivity ? 1 : 0);
        dest.writeString(activityMessage);
        dest.writeInt(closeBiw ? 1 : 0);
        dest.writeInt(autoTriggerRange);
        dest.writeInt(autoTrigger ? 1 : 0);
        dest.writeInt(autoTriggerOnly ? 1 : 0);
    }

    public static final Creator<Action> CREATOR = new ActionCreator();

}
