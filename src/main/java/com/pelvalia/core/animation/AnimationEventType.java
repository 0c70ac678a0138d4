/*
 * Integer codes for the five animation events; AnimationsContainer uses them as map keys and as
 * indexes into its five-entry active array.
 */
package com.pelvalia.core.animation;

/**
 * Event types that trigger POI animations.
 */
public interface AnimationEventType {
    public static final int ANIM_CREATE = 0;
    
    public static final int ANIM_UPDATE = 1;
    
    public final static int ANIM_DELETE = 2;
    
    public final static int ANIM_FOCUS = 3;
    
    public final static int ANIM_CLICK = 4;
}
