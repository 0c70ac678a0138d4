/*
 * Builds a Variant from one JSON object: name and heading are required strings, and an optional
 * icon is requested by URL from the resource manager with the ICON modifier. The image field is
 * null until the listener delivers a bitmap.
 */
package com.pelvalia.data.variants;

import android.graphics.Bitmap;

import com.pelvalia.App;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.cache.ResourceListener;
import com.pelvalia.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Variant {
    private static final String TAG = Logger.generateTAG(Variant.class);

    public String name;
    public String heading;

    public Bitmap image;

    public static Variant parse(JSONObject o) throws JSONException {
        final Variant result = new Variant();
        result.name = o.getString("name");
        result.heading = o.getString("heading");

        final JSONObject image = o.optJSONObject("image_urls");
        if (image != null) {
            final String imageUrl;
            if (App.IS_HIGH_DENSITY) {
                imageUrl = image.optString("96");
            } else {
                imageUrl = image.optString("64");
            }

            // The anonymous listener writes into the captured result, so the returned object can
            // gain its image after parse has handed it out. A failed load is ignored and leaves
            // image null.
            App.getInstance().getResourceManager().getBitmapResource(imageUrl, new ResourceListener<Bitmap>() {
                @Override
                public void resourceReady(final String url, final Bitmap data) {
                    result.image = data;
                }

                @Override
                public void resourceLoadFailed(String url) {
                    // Do nothing.
                }
            }, ImageManager.ImageModificator.ICON);
        }

        return result;
    }
}
