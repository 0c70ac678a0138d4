/*
 * Rotates the state by the interpolated angle about axis; an update animation left at its defaults
 * instead eases from the change in the POI's rotation angle back to zero.
 */
package com.pelvalia.core.animation;

import com.pelvalia.data.POI;

public class RotatePoiAnimation extends Animation {

    @Override
    public void updateState(TransformationState state, float t) {
        state.rotate(t, axis.x, axis.y, axis.z);
    }
    
    @Override
    public boolean isDefault() {
        return from == 0 && to == 0 && axis.x == 0 && axis.y == 0 && axis.z == 1;
    }
    
    @Override
    public void calculateUpdate(POI oldPOI, POI newPOI) {
        if (oldPOI.transform != null && newPOI.transform != null) {
            // E.g. old 350 and new 10 give 340, wrapped to -20, so the rotation takes the shorter
            // way.
            from = oldPOI.transform.rotateAngle - newPOI.transform.rotateAngle;
            if (from < -180) {
                from += 360;
            }
            if (from > 180) {
                from -= 360;
            }
            to = 0;
            axis.x = 0;
            axis.y = 0;
            axis.z = 1;
            persist = true;
        }
    }
}
