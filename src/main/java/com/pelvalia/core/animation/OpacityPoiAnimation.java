package com.pelvalia.core.animation;

/**
 * Has no effect on the transform.
 */
public class OpacityPoiAnimation extends Animation {
    
    // opacity is not applied yet

    @Override
    public void updateState(TransformationState state, float t) {
    }

}
