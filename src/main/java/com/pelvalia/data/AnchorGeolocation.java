/*
 * Models an anchor that is either a fixed latitude and longitude with an optional altitude, or the
 * string "user" for the user's location. It converts the anchor to and from JSON and a Parcel.
 * readJson tries the object form first and falls back to the string form, and toJson writes the
 * same two shapes back, so a JSON round trip keeps the kind of anchor.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An anchor that holds a geographic position, or refers to the user's location.
 */
public class AnchorGeolocation extends Anchor {

    double latitude;

    double longitude;

    boolean hasAltitude;

    float altitude;

    boolean userLocation;

    public AnchorGeolocation() {
        super(AnchorType.GEOLOCATION);
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (userLocation) {
            jsonObject.put("geolocation", "user");
            return jsonObject;
        }
        JSONObject geolocationJsonObject = new JSONObject();
        geolocationJsonObject.put("lat", latitude);
        geolocationJsonObject.put("lon", longitude);
        if (hasAltitude) {
            geolocationJsonObject.put("alt", altitude);
        }
        jsonObject.put("geolocation", geolocationJsonObject);
        return jsonObject;
    }

    @Override
    protected void readJson(JSONObject jsonObj) throws JSONException {
        try {
            JSONObject geolocationJson = jsonObj.getJSONObject("geolocation");
            latitude = geolocationJson.getDouble("lat");
            longitude = geolocationJson.getDouble("lon");
            // isNull is true both for a missing alt key and for an explicit JSON null, so either
            // case leaves hasAltitude false and altitude at 0.
            if (!geolocationJson.isNull("alt")) {
                hasAltitude = true;
                altitude = (float) geolocationJson.getDouble("alt");
            }
        } catch (JSONException jsonException) {
            // Not an object: the value may be the string "user"
            String geolocationValue = jsonObj.getString("geolocation");
            // Any other string leaves userLocation false; a missing geolocation key makes
            // getString throw out of readJson.
            userLocation = "user".equals(geolocationValue);
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public boolean isUserLocation() {
        return userLocation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The altitude float is written only when the flag byte is 1, so a reader must check that
        // byte before reading the float.
        dest.writeByte((byte) (userLocation ? 1 : 0));
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeByte((byte) (hasAltitude ? 1 : 0));
        if (hasAltitude) {
            dest.writeFloat(altitude);
        }
    }

    /**
     * Parcelable Creator
     */
    public static final Parcelable.Creator<AnchorGeolocation> CREATOR = new AnchorGeolocationCreator();
}
