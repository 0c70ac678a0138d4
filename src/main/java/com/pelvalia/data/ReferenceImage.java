/*
 * Image anchor data read from JSON: a key, a features URL and a thumbnail URL. optString turns
 * missing keys into empty strings rather than null.
 */
package com.pelvalia.data;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class ReferenceImage {
    public String featuresUrl;
    public String key;
    public String thumbnailUrl;

    public static ReferenceImage parse(JSONObject referenceImage) {
        ReferenceImage ref = new ReferenceImage();
        ref.thumbnailUrl = referenceImage.optString("thumbnailUrl");
        ref.key = referenceImage.optString("key");
        ref.featuresUrl = referenceImage.optString("featuresUrl");
        return ref;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Reflection over the public fields, so any new public field is printed automatically. A
        // field that cannot be read is skipped.
        Field[] fields = getClass().getFields();
        Object obj;
        for (int i = 0; i < fields.length; i++) {
            try {
                obj = fields[i].get(this);
                builder.append("\n " + fields[i].getName() + " = "
                        + ((obj == null) ? "null" : obj.toString()));
            } catch (IllegalArgumentException e) {
                // do nothing
            } catch (IllegalAccessException e) {
                // do nothing
            }
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ReferenceImage) {
            ReferenceImage r = (ReferenceImage) o;
            // Compares only key and featuresUrl, ignoring the thumbnail. A null key on this
            // instance throws.
            return key.equals(r.key) && featuresUrl.equals(r.featuresUrl);
        } else {
            return false;
        }
    }
}
