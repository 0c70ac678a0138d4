/*
 * Base for time-driven POI animations: start sets a start time shifted later by the delay, and
 * each frame apply turns elapsed milliseconds into a value between from and to through the
 * interpolator, which the subclass's updateState writes into the transformation state. Repeating
 * animations wrap around length; others stop after it and hold the end value only when persist is
 * set.
 */
package com.pelvalia.core.animation;

import android.view.animation.Interpolator;

import com.pelvalia.core.math.Vector3f;
import com.pelvalia.data.POI;

abstract public class Animation implements Cloneable {
    
    public static final String TYPE_TRANSLATION = "translate";
    public static final String TYPE_ROTATION = "rotate";
    public static final String TYPE_OPACITY = "opacity";
    public static final String TYPE_SCALE = "scale";
    
    protected boolean persist;
    protected boolean running;
    protected boolean repeat;
    protected float from;
    protected float to;
    protected Vector3f axis = new Vector3f(0, 0, 1);
    protected long startTime;
    protected long length;
    protected long delay;
    protected Interpolator interpolation;
    
    public void start() {
        // Elapsed time is negative during the delay, and animTime then yields 0, holding the start
        // value.
        startTime = System.currentTimeMillis() + delay;
        running = true;
    }
    
    public void stop() {
        running = false;
        startTime = 0;
    }
    
    public boolean isDefault() {
        return true;
    }
    
    public boolean isRunning() {
        return running;
    }
    
    public boolean isLooped() {
        return repeat;
    }
    
    long animTime(long time) {
        long animTime = 0;
        if (time >= 0) {
            if (repeat) {
                animTime = time % length;     
            } else {
                // Example with length 1000: at 1500 ms the animation stops and yields 1000 when
                // persist is set, else 0, the start of the animation.
                if (time >= length) {
                    running = false;
                    animTime = persist ? length : 0;
                } else {
                    animTime = time;
                }
            }
        } 
        return animTime;
    }
    
    float interpolate(long time) {
        long t = animTime(time);
        float coef = interpolation.getInterpolation((float)t/(float)length);
        return from + coef * (to - from);
    }
    
    public final void apply(TransformationState state) {
        if (running || persist) {
            // A stopped persisting animation is evaluated at length, so it keeps showing its final
            // value.
            long time = running ? (System.currentTimeMillis() - startTime) : persist ? length : 0;
            float value = interpolate(time);
            updateState(state, value);
        }
    }
    
    abstract public void updateState(TransformationState state, float t);
    
    // override this method to implement custom calculations of from/to/axis/persist from old poi to new poi
    public void calculateUpdate(POI oldPOI, POI newPOI) {
    }
    
    @Override
    public Animation clone() {
        try {
            Animation clone = (Animation)super.clone();
            // The axis is copied because subclasses mutate it, as in calculateUpdate, and a clone
            // must not change the original's axis.
            clone.axis = new Vector3f(axis);
            return clone;
        } catch (CloneNotSupportedException e) {
        }
        throw new AssertionError();
    }
}
