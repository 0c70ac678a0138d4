/*
 * Builds Animation objects from JSON descriptions. getAnimation picks rotation, translation or
 * scale from the "type" field, fills in type-specific defaults for from, to and axis, then reads
 * the shared timing fields and the interpolator. getAnimations does the same for every entry of a
 * named array, and entries of unsupported types are skipped.
 */
package com.pelvalia.core.animation;

import android.text.TextUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.pelvalia.core.math.Vector3f;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimationParser {

    public static final String TYPE_TRANSLATION = "translate";
    public static final String TYPE_ROTATION = "rotate";
    public static final String TYPE_OPACITY = "opacity";
    public static final String TYPE_SCALE = "scale";
    
    //constructs a single Animation from json
    public static Animation getAnimation(JSONObject json, String key) throws JSONException {
        Animation anim = null;
        if (json == null) {
            return anim;
        } else {
            // type and length are required and throw JSONException when missing; every other field
            // has a default.
            String type = json.getString("type");
            if (TextUtils.equals(type, TYPE_ROTATION)) {
                anim = new RotatePoiAnimation();
                // These defaults, 0 to 0 about z, are exactly what RotatePoiAnimation.isDefault
                // checks, which lets an update animation compute its values in calculateUpdate.
                anim.from = (float)json.optDouble("from", 0);
                anim.to   = (float)json.optDouble("to", 0);
                anim.axis = optVector(json, "axis", new Vector3f(0, 0, 1));
            } else if (TextUtils.equals(type, TYPE_TRANSLATION)) {
                anim = new TranslatePoiAnimation();
                anim.from = (float)json.optDouble("from", 0);
                anim.to   = (float)json.optDouble("to", 1);
                // When from exceeds to, e.g. from 5 to 2, sign is -1 and the axis is passed
                // through mult with it.
                float sign = anim.from > anim.to ? -1 : 1;
                // A fresh default vector is created on each call, so animations never share an
                // axis instance.
                anim.axis = optVector(json, "axis", new Vector3f(0, 0, 0));
                anim.axis.mult(sign);
            } else if (TextUtils.equals(type, TYPE_SCALE)) {
                anim = new ScalePoiAnimation();
                // Scale defaults leave the size unchanged: 1 to 1 on all three axes.
                anim.from = (float)json.optDouble("from", 1);
                anim.to   = (float)json.optDouble("to", 1);
                anim.axis = optVector(json, "axis", new Vector3f(1, 1, 1));
            } else {
                // An unsupported type, such as opacity, gives no animation.
                return null;
            }
            anim.delay  = json.optLong("delay", 0);
            anim.length = json.getLong("length");
            anim.persist = json.optBoolean("persist", false);
            anim.repeat = json.optBoolean("repeat", false);
            // A missing or unrecognised interpolation name yields a linear interpolator, so
            // interpolation is never left null.
            anim.interpolation = AnimationParser.getInterpolator(json);
            return anim;
        }
    }
    
    //constructs an ArrayList<Animation> from json
    public static ArrayList<Animation> getAnimations(JSONObject jsonObject, String typeKey) throws JSONException {
        ArrayList<Animation> out = new ArrayList<Animation>();
        // Returns null, not an empty list, when the key is absent; a present but empty array
        // yields an empty list.
        JSONArray array = jsonObject.optJSONArray(typeKey);
        if (array == null) {
            out = null;
        } else {
            for (int i=0; i<array.length(); i++) {
                // getJSONObject throws when an array entry isn't an object.
                Animation anim = getAnimation(array.getJSONObject(i), typeKey);
                if (anim != null) {
                    out.add(anim);
                }
            }
        }
        return out;
    }
    
    public static Vector3f getVector(JSONObject json) throws JSONException {
        return new Vector3f((float)json.getDouble("x"), 
                (float)json.getDouble("y"),
                (float)json.getDouble("z"));
    }
    
    public static Vector3f optVector(JSONObject json, String type, Vector3f defaultVector)
                                                                        throws JSONException {
        // A missing or non-object entry gives the default; a present object must contain x, y and
        // z or getVector throws.
        JSONObject axisJson = json.optJSONObject(type);
        if (axisJson != null) {
            return getVector(axisJson);
        } else {
            return defaultVector;
        }
    }
    
    public static Interpolator getInterpolator(JSONObject json) {
        Interpolator interpolator = null;
        // A missing key matches none of the names below and falls to the linear branch.
        String inter = json.optString("interpolation");
        if ("linear".equals(inter)) {
            interpolator = new LinearInterpolator();
        } else if ("accelerateDecelerate".equals(inter)) {
            interpolator = new AccelerateDecelerateInterpolator();
        } else if ("accelerate".equals(inter)) {
            // interpolationParam is read only for the parameterised interpolators and defaults to
            // 1.
            float factor = (float)json.optDouble("interpolationParam", 1);
            interpolator = new AccelerateInterpolator(factor);
        } else if ("decelerate".equals(inter)) {
            float factor = (float)json.optDouble("interpolationParam", 1);
            interpolator = new DecelerateInterpolator(factor);
        } else if ("bounce".equals(inter)) {
            interpolator = new BounceInterpolator();
        } else if ("cycle".equals(inter)) {
            float factor = (float)json.optDouble("interpolationParam", 1);
            interpolator = new CycleInterpolator(factor);
        } else if ("anticipateOvershoot".equals(inter)) {
            float tension = (float)json.optDouble("interpolationParam", 1);
            interpolator = new AnticipateOvershootInterpolator(tension);
        } else if ("anticipate".equals(inter)) {
            float tension = (float)json.optDouble("interpolationParam", 1);
            interpolator = new AnticipateInterpolator(tension);
        } else if ("overshoot".equals(inter)) {
            float tension = (float)json.optDouble("interpolationParam", 1);
            interpolator = new OvershootInterpolator(tension);
        }
        else {
            interpolator = new LinearInterpolator();
        }
        return interpolator;
    }
}
