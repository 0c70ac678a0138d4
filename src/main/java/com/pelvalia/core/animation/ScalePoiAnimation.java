/*
 * Scales a POI between its old and new size: calculateUpdate takes the start factor from two POIs'
 * transforms, and updateState multiplies a scale into a TransformationState on the weighted axes.
 */
package com.pelvalia.core.animation;

import com.pelvalia.data.POI;

public class ScalePoiAnimation extends Animation {
    @Override
    public void updateState(TransformationState transformationState, float factor) {
        // Each component blends 1 and factor by the axis weight, so axis (1,0,1) with factor 2
        // gives scale (2,1,2).
        float scaleX = 1 * (1 - axis.x) + factor * axis.x;
        float scaleY = 1 * (1 - axis.y) + factor * axis.y;
        float scaleZ = 1 * (1 - axis.z) + factor * axis.z;
        
        transformationState.scale(scaleX, scaleY, scaleZ);
    }

    @Override
    public boolean isDefault() {
        return (from == 1f && to == 1f && axis.x == 1f && axis.y == 1f && axis.z == 1f);
    }

    @Override
    public void calculateUpdate(POI old, POI update) {
        if (old.transform == null || update.transform == null) {
            return;
        }
        
        // Old scale 2 and new scale 4 give from 0.5; a null transform on either side leaves every
        // field unchanged.
        from = old.transform.scale / update.transform.scale;
        to = 1f;
        axis.x = 1;
        axis.y = 1;
        axis.z = 1;
        persist = true;
    }
}
