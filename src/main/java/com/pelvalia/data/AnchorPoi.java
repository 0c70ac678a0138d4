/*
 * Models an anchor that points at another POI through an identifier string. The string is read
 * from and written to the "poi" JSON key and stored as a single Parcel string.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An anchor that refers to a POI.
 */
public class AnchorPoi extends Anchor {

    String poi;

    public AnchorPoi() {
        super(AnchorType.POI);
    }

    public String getPoi() {
        return poi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Two anchors are equal when their poi strings are equal; any object that is not an
        // AnchorPoi, null included, gives false.
        if (o instanceof AnchorPoi) {
            AnchorPoi other = (AnchorPoi) o;
            return poi.equals(other.poi);
        } else {
            return false;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(poi);
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("poi", poi);
        return jsonObject;
    }

    @Override
    protected void readJson(JSONObject jsonObj) throws JSONException {
        // getString throws when the key is missing, and Anchor.fromJson then logs the error and
        // moves on to the next anchor type.
        this.poi = jsonObj.getString("poi");
    }

    /**
     * Parcelable Creator
     */
    public static final Parcelable.Creator<AnchorPoi> CREATOR = new AnchorPoiCreator();

}
