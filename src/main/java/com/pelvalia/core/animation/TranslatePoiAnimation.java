/*
 * Moves a POI from its previous position to its new one. calculateUpdate stores the offset between
 * two POIs in axis, adding ground distance and altitude change when both are geo POIs. updateState
 * adds axis times factor to a TransformationState's translation.
 */
package com.pelvalia.core.animation;

import android.location.Location;

import com.pelvalia.data.GeoPOI;
import com.pelvalia.data.POI;

public class TranslatePoiAnimation extends Animation {

    @Override
    public void updateState(TransformationState transformationState, float factor) {
        transformationState.translate(axis.x * factor, axis.y * factor, axis.z * factor);
    }

    @Override
    public boolean isDefault() {
        return (from == 0 && to == 1f && axis.x == 0 && axis.y == 0 && axis.z == 0);
    }

    @Override
    public void calculateUpdate(POI old, POI update) {
        // Since updateState translates by axis times factor, a factor of -1 puts the POI back at
        // its old position and 0 leaves it at the new one.
        from = -1f;
        to = 0.0f;
        
        float[] fop;
        float[] top;
        if (old.transform != null) {
            fop = old.transform.translateVector;
        }
        else {
            fop = new float[3];
        }
        if (update.transform != null) {
            top = update.transform.translateVector;
        }
        else {
            top = new float[3];
        }
        
        // A missing transform counts as the zero vector, so old (1,2,0) and new (4,2,0) give axis
        // (3,0,0).
        axis.x = top[0] - fop[0];
        axis.y = top[1] - fop[1];
        axis.z = top[2] - fop[2];
        
        // poiType 3: geo POI
        if (old.poiType == update.poiType && old.poiType == 3) {
            // Location.distanceBetween fills results with the distance in metres and the initial
            // bearing in degrees from north. That pair is split into east (x) and north (y) parts,
            // and the altitude change goes to z.
            GeoPOI oldG = (GeoPOI)old;
            GeoPOI updateG = (GeoPOI)update;
            
            float[] results = new float[2];
            Location.distanceBetween(oldG.latitude, oldG.longitude, updateG.latitude, updateG.longitude, results);
            float dist = results[0];
            double bearing = results[1];
            // Bearing 90 with distance 10 adds about 10 to x and about 0 to y.
            float radians = (float) (bearing / 180 * Math.PI);
            //northward translation
            axis.y += dist * (float)Math.cos(radians);
            //eastward translation
            axis.x += dist * (float)Math.sin(radians);
            axis.z += update.altitude - old.altitude;
        }
        persist = true;
    }
}
