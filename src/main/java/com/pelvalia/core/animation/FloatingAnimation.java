/*
 * Moves an object up and down along z between min and max with an eased back-and-forth motion.
 * While not focused it also turns slowly about z. When focus is gained it eases the angle back to
 * zero, and when focus is lost the turning direction reverses. A random start angle, direction and
 * time offset keep separate instances out of step.
 */
package com.pelvalia.core.animation;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import javax.microedition.khronos.opengles.GL10;

/**
 *
 * Animation implementation which provides slow 
 * up-down movement with slow rotation. 
 * When focus is gained the rotation resets to zero.
 *
 */
public class FloatingAnimation extends AbstractAnimation {

    /**
     * All three times are in milliseconds.
     */
    private static final int FLOATING_TIME = 5000;
    private static final int ROTATING_TIME = 15000;
    private static final int ROTATE_RESET_TIME = 500;
    /**
     * One interpolator is shared by all instances and created on first construction.
     */
    private static Interpolator interpolator;

    float min;
    float max;
    float angle;
    int direction;    
    boolean focus;
    long previousTime;
    long resetTime;
    float resetStart;
    float resetLength;

    public FloatingAnimation(float min, float max) {
        super(FLOATING_TIME, true);
        if (interpolator == null) {
            interpolator = new AccelerateDecelerateInterpolator();
        }
        this.min = min;
        this.max = max;
        angle = (float) Math.random() * 360;
        direction = Math.random() < 0.5 ? -1 : 1;
    }
    
    @Override
    public void start() {
        // Starts up to one floating period into the cycle; start(int) subtracts this offset from
        // the start time.
        int delay = (int) (Math.random() * FLOATING_TIME);
        super.start(delay);
    }

    @Override
    public void draw(GL10 gl, long t, boolean hasFocus) {

        // floating
        float x = (t % FLOATING_TIME) * 2 / (float) FLOATING_TIME;
        // This folds the value into a 0, 1, 0 cycle. For example, with t=1250 x is 0.5; with
        // t=3750 x is 1.5, folded back to 0.5.
        if (x > 1.0f) x = 2 - x;
        float position = min + (max - min) * interpolator.getInterpolation(x);
        gl.glTranslatef(0, 0, position);

        // rotating
        if (focus != hasFocus) {
            focus = hasFocus;
            if (focus) {
                // push to center
                resetTime = t;
                resetStart = angle;
                // The reset time is proportional to the distance from zero; an angle of 90 gives
                // 250 ms, and 180 gives the full 500.
                resetLength = Math.abs(angle) / 180 * ROTATE_RESET_TIME;
            } else {
                // reverse rotation direction
                direction = -direction;
            }
        }
        if (focus) {
            // reset rotation
            if (t - resetTime < resetLength) {
                float i = (t - resetTime) / resetLength;
                angle = resetStart * (1 - interpolator.getInterpolation(i));
            } else {
                angle = 0;
            }
        } else {
            // continue slow rotation
            angle += direction * (t - previousTime) * 360f / (float) ROTATING_TIME;
            angle = angle % 360;
            // Keeping the angle within -180 to 180 makes the focus reset take the shorter way
            // round.
            if (angle < -180) {
                angle += 360;
            } else if (angle > 180) {
                angle -= 360;
            }
        }

        gl.glRotatef(angle, 0, 0, 1);
        // Saved for the next frame's delta; when the animation is stopped t is always 0, so the
        // rotation does not advance.
        previousTime = t;
    }

}
