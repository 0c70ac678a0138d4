package com.pelvalia.core.animation;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Animation implementation which consists of several different animations
 * which are applied at a time in common OpenGL context. Use it to combine different types of
 * Animation into one object for easy controlling.
 *
 */
public class CompoundAnimation extends Animation {

    List<Animation> components;
    boolean looped;
    
    public CompoundAnimation(Animation... animations) {
        components = new ArrayList<Animation>(animations.length);
        for (int i = 0; i < animations.length; i++) {
            components.add(animations[i]);
            // The compound counts as looped if any component is looped.
            looped = looped || animations[i].isLooped();
        }
    }
    
    @Override
    public void apply(GL10 gl, boolean hasFocus) {
        for (int i = 0; i < components.size(); i++) {
            components.get(i).apply(gl, hasFocus);
        }
    }

    @Override
    public boolean isLooped() {
        return looped;
    }

    /**
     * Running while at least one component still runs.
     */
    @Override
    public boolean isRunning() {
        for (int i = 0; i < components.size(); i++) {
            if (components.get(i).isRunning()) return true;
        }
        return false;
    }

    @Override
    public void start() {
        for (int i = 0; i < components.size(); i++) {
            components.get(i).start();
        }
    }

    @Override
    public void stop() {
        for (int i = 0; i < components.size(); i++) {
            components.get(i).stop();
        }
    }

}
