package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One filter of a layer. info keeps the filter's whole JSON object (type, label, values), as the
 * layer service sends it and as the POI request sends it back. The three reserved filters are
 * the app's own (location, range and keyword) and get no control on the filter page.
 */
public class Filter implements Parcelable {

    /**
     * Reserved filters are recognized by identity, so a new Filter("GEO") is not reserved.
     */
    public static final Filter GEO_FILTER = new Filter("GEO");
    public static final Filter RADIUS_FILTER = new Filter("RADIUS");
    public static final Filter KEYWORD_FILTER = new Filter("KEYWORD");

    public String type;
    public JSONObject info;

    public Filter(String type) {
        this.type = type;
    }

    public static boolean isReservedFilter(Filter filter) {
        return filter == GEO_FILTER || filter == RADIUS_FILTER || filter == KEYWORD_FILTER;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        // info travels as JSON text; null stays null.
        dest.writeString(info != null ? info.toString() : null);
    }

    public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
        public Filter createFromParcel(Parcel source) {
            // An unparcelled filter is a new object, so it is never one of the reserved constants.
            Filter filter = new Filter(source.readString());
            String json = source.readString();
            try {
                // JSON that cannot be read leaves info null instead of failing to unparcel.
                filter.info = json != null ? new JSONObject(json) : null;
            } catch (JSONException e) {
                filter.info = null;
            }
            return filter;
        }

        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };
}
