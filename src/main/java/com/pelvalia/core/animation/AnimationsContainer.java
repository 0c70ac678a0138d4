/*
 * Holds a POI's animations grouped by event type and tracks which types are active and which
 * animations are playing. startAnimations and stopAnimations move a type's animations into and out
 * of the playing list that POIRenderer applies each frame, and checkForDelete reports when a
 * started delete has finished. updateAnimations lets a replacement POI take over the running state
 * of the old one; rewrite fills empty event lists with copies from a parent container.
 */
package com.pelvalia.core.animation;

import android.util.Log;

import com.pelvalia.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnimationsContainer implements AnimationEventType {
    
    private static final String TAG = Logger.generateTAG(AnimationsContainer.class);
    
    /**
     * The constructor puts in all five event types, so lookups for those types never return null.
     */
    private HashMap<Integer, ArrayList<Animation>> animations;
    //indicate which type of animation currently active
    private boolean[] active;
    //stores the currently playing animation
    private ArrayList<Animation> playing;
    
    public AnimationsContainer() {
        animations = new HashMap<Integer, ArrayList<Animation>>();
        
        animations.put(ANIM_CREATE, new ArrayList<Animation>());
        animations.put(ANIM_UPDATE, new ArrayList<Animation>());
        animations.put(ANIM_DELETE, new ArrayList<Animation>());
        animations.put(ANIM_FOCUS,  new ArrayList<Animation>());
        animations.put(ANIM_CLICK,  new ArrayList<Animation>());
        // Indexed directly by event type, so a type outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        active =  new boolean[5];
        playing = new ArrayList<Animation>();
    }
    
    /**
     * type must be one of the five event types, since any other key has no list to add to.
     */
    public void add(Animation anim, int type) {
        if (anim != null) {
            animations.get(type).add(anim);
        }
    }
    
    /**
     * Adds all animations from param animations to this container. So it should only be used once!
     * 
     * @param animations Animations parsed by AnimationParser.getAnimations()
     * @param type One of the ANIM_ constants in AnimationEventType
     * @see AnimationEventType
     */
    public void addAll(ArrayList<Animation> animations, int type) {
        if (animations != null) {
            this.animations.get(type).addAll(animations);
        }
    }
    
    
    /**
     * Takes over the animation state of the given container: its update animations are stopped and
     * cleared, and animations of event types active there are started here in sync with them.
     * 
     * @param container
     */
    public void updateAnimations(AnimationsContainer container) {
        //stop and drop the update animations of the other container
        container.stopAnimations(ANIM_UPDATE);
        // Because these are stopped first, active[ANIM_UPDATE] is false in the loop below, so
        // update animations are never carried over.
        container.animations.get(ANIM_UPDATE).clear();
        
        for (Integer key : animations.keySet()) {
            if (container.active[key] && 
                    !container.animations.get(key).isEmpty() &&
                    !animations.get(key).isEmpty()) {
                //set the current start time based on the other POI so that animations from both POI
                //play in sync
                long startTime = container.animations.get(key).get(0).startTime;
                //starts all animation of the same key
                for (Animation anim : animations.get(key)) {
                    anim.startTime = startTime;
                    anim.running = true;
                }
                playing.addAll(animations.get(key));
            }
        }
        // Both containers now share the same array object, so later starts and stops through
        // either change the flags seen by both.
        active = container.active;
    }
    
    private static String stateToString(int state) {
        switch (state) {
            case ANIM_CREATE : return "ANIM_CREATE";
            case ANIM_UPDATE : return "ANIM_UPDATE";
            case ANIM_DELETE : return "ANIM_DELETE";
            case ANIM_FOCUS  : return "ANIM_FOCUS";
            case ANIM_CLICK  : return "ANIM_CLICK";
        }
        return "[unknown]";
    }
    
    private static void log(String s) {
        Log.e(TAG, s);
    }
    
    public void startAnimations(int type) {
        // A type already active is not restarted, and once a delete has started no other type can
        // start; the flag stays set after the animations end by themselves, so a repeat start is
        // ignored until stopAnimations runs.
        if (active[type] || active[ANIM_DELETE]) {
            return;
        } else {
            active[type] = true;
            if (animations.containsKey(type)) {
                ArrayList<Animation> other = animations.get(type);
                playing.addAll(other);
                for (Animation a : other) {
                    a.start();
                }
            }
        }
    }
    
    public void stopAnimations(int type) {
        if (active[type]) {
            active[type] = false;
            if (animations.containsKey(type)) {
                ArrayList<Animation> other = animations.get(type);
                // removeAll drops every playing entry equal to one of this type's animations.
                playing.removeAll(other);
                for (Animation a : other) {
                    a.stop();
                }
            }
        }
    }
    
    public ArrayList<Animation> getActive() {
        return playing;
    }
    
    public boolean checkForDelete() {
        if (active[ANIM_DELETE]) {
            boolean out = true;
            for (Animation a : animations.get(ANIM_DELETE)) {
                // True only when every delete animation has stopped running; an active delete with
                // no delete animations reports true at once.
                out &= !a.isRunning();
            }
            return out;   
        } else {
            return false;
        }
    }
    
    public ArrayList<Animation> get(int type) {
        // Unknown types get a new empty list, so adding to it doesn't change the container.
        return animations.containsKey(type) ? animations.get(type) : new ArrayList<Animation>();
    }
    
    /**
     * Empties the per-type lists but leaves the active flags and the playing list as they are.
     */
    public void deleteAll() {
        for (Integer key : animations.keySet()) {
            animations.get(key).clear();
        }
    }
    
    public void rewrite(AnimationsContainer parent) {
        if(parent != null) {
            // Locks on the map while copying; no other method here synchronizes on it.
            synchronized (animations) {
                for (Integer key : animations.keySet()){
                    ArrayList<Animation> parentList = parent.animations.get(key);
                    ArrayList<Animation> animsList = animations.get(key);
                    // Only empty lists are filled, with clones so the two containers never share
                    // Animation objects; lists with their own animations stay as they are.
                    if (animsList.isEmpty() && !parentList.isEmpty()) {
                        for (Animation a : parentList) {
                            Animation clone = a.clone();
                            animsList.add(clone);
                        }
                    }
                }        
            }
        }
    }
    
    public static AnimationsContainer parseAnimations(JSONObject container) throws JSONException {
        AnimationsContainer out = new AnimationsContainer();
        if (container != null) {
            // Absent keys give null from getAnimations, which addAll ignores, leaving that event
            // type empty.
            out.addAll(AnimationParser.getAnimations(container, "onCreate"),  ANIM_CREATE);
            out.addAll(AnimationParser.getAnimations(container, "onUpdate"),  ANIM_UPDATE);
            out.addAll(AnimationParser.getAnimations(container, "onClick" ),  ANIM_CLICK );
            out.addAll(AnimationParser.getAnimations(container, "onFocus" ),  ANIM_FOCUS );
            out.addAll(AnimationParser.getAnimations(container, "onDelete"),  ANIM_DELETE);
        }
        return out;
    }
}
