package com.pelvalia.data;

import android.annotation.SuppressLint;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class of the anchors that position a POI.
 */
@SuppressLint("ParcelCreator")
public abstract class Anchor implements Parcelable {

    private static final String TAG = Anchor.class.getSimpleName();

    private AnchorType type;

    protected Anchor(AnchorType type) {
        super();
        this.type = type;
    }

    /**
     * Creates a new {@link Anchor} object from a JSON object
     *
     * @param jsonObj JSON object containing the information to set on the Anchor object
     * @return created object, or null if no anchor type could be parsed
     */
    public static Anchor fromJson(JSONObject jsonObj) {
        // The first type in AnchorType declaration order whose key is present wins; reordering the
        // enum changes which anchor is built when several keys are present.
        for (AnchorType anchorType : AnchorType.values()) {
            if (jsonObj.has(anchorType.jsonKey)) {
                try {
                    // Each anchor class needs a public no-argument constructor, since it is
                    // created reflectively.
                    Anchor anchor = (Anchor) anchorType.anchorClass.getConstructor().newInstance();
                    anchor.readJson(jsonObj);
                    return anchor;
                } catch (Exception e) {
                    // A failing type is logged and the loop goes on to the next matching type
                    // instead of returning.
                    Log.e(TAG, "Failed to parse anchor", e);
                }
            }
        }
        // Also reached when no type key is present.
        return null;
    }

    /**
     * Returns the type of Anchor
     *
     * @return Anchor type
     */
    public AnchorType getType() {
        return type;
    }

    /**
     * Creates a new JSON object from the underlying data
     *
     * @return JSON object representing the underlying data
     * @throws JSONException when building the JSON object fails
     */
    protected abstract JSONObject toJson() throws JSONException;

    /**
     * Sets the data from the JSON object onto the underlying object
     *
     * @param jsonObj JSON object representing the underlying data
     * @throws JSONException when reading the JSON object fails
     */
    protected abstract void readJson(JSONObject jsonObj) throws JSONException;

}
