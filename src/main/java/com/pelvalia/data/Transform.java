package com.pelvalia.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The placement of a POI's object relative to its anchor: a translation in metres (x east,
 * y north, z up), a rotation of rotateAngle degrees about rotateAxis (rel: relative to the
 * viewer), and a uniform scale.
 */
public class Transform {

    public float[] translateVector = {0, 0, 0};
    public float[] rotateAxis = {0, 0, 1};
    public float rotateAngle = 0;
    public float scale = 1;
    public boolean rel = false;

    public static Transform parse(JSONObject json) throws JSONException {
        Transform t = new Transform();
        JSONObject translate = json.optJSONObject("translate");
        if (translate != null) {
            // Missing components keep their defaults: {"x": 3} gives {3, 0, 0}.
            t.translateVector = vector(translate, t.translateVector);
        }
        JSONObject rotate = json.optJSONObject("rotate");
        if (rotate != null) {
            // Read only when a rotate object is present. Without one, rel stays false, the angle 0
            // and the axis z.
            t.rel = rotate.optBoolean("rel", false);
            t.rotateAngle = (float) rotate.optDouble("angle", 0);
            JSONObject axis = rotate.optJSONObject("axis");
            if (axis != null) {
                t.rotateAxis = vector(axis, t.rotateAxis);
            }
        }
        // Without "scale", the scale is 1.
        t.scale = (float) json.optDouble("scale", 1);
        return t;
    }

    private static float[] vector(JSONObject json, float[] defaults) {
        // A new array each time, so the defaults passed in are never changed.
        return new float[] {(float) json.optDouble("x", defaults[0]), (float) json.optDouble("y", defaults[1]),
                (float) json.optDouble("z", defaults[2])};
    }
}
