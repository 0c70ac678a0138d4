/*
 * Base model of a point of interest. It holds geographic coordinates and metadata, plus runtime
 * values that calcutePosition() derives from the user's location: distance, bearing and planar x/y
 * in metres. getDisplayPart() sorts a POI into inner, middle or outer bands of a scope, by
 * distance.
 */
package com.pelvalia.data;

import android.location.Location;

import com.pelvalia.core.animation.AnimationsContainer;

import java.util.Comparator;

public abstract class BasePOI {

    /**
     * Band thresholds, as percentages of the scope passed to getDisplayPart().
     */
    public static final int MIDDLE_SCOPE = 40;
    public static final int OUTER_SCOPE = 70;
    
    public String id;
    public int dimension=1; // 2D by default

    public double latitude;
    public double longitude;
    public boolean hasAltitude=false;
    public float altitude;
    public boolean hasRelativeAlt=false;
    public float relativeAlt;


    public float x;
    public float y;
    public int geodistance;
    public float bearing;

    
    // METADATA
    public String title;
    public PoiAction actions[] = null;
    public POIObject object;
    public Transform transform;
    
    // RUNTIME PROPERTIES
    public boolean inFocus = false;
    public boolean showSmallBiw = true;
    public boolean showBiwOnClick = true;
    public AnimationsContainer animations = new AnimationsContainer();

    public static class PoiComparator<T extends BasePOI> implements Comparator<T> {

        public int compare(T object1, T object2) {
            // Sorts by ascending geodistance.
            return object1.geodistance - object2.geodistance;
        }
        
    }
    
    public static class POIObject
    {
        public String icon;
        public String reduced;
        public String full;
        public float size = 1f;
    }    

    /**
     * Equality by id, and only against POI instances; id must be non-null for equals and hashCode.
     */
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        } else if (object instanceof POI) {
            return id.equals(((POI)object).id);
        } else {
            return false;
        }
    }
    
    public int hashCode() {
        return id.hashCode();
    }
    
    /**
     * Reused output of Location.distanceBetween: [0] is the distance in metres, [1] the initial
     * bearing in degrees.
     */
    float outValues[] = new float[2];
    public void calcutePosition(Location curLoc)
    {
        if (curLoc != null)
        {
            Location.distanceBetween(curLoc.getLatitude(), curLoc.getLongitude(), latitude, longitude, outValues);
            geodistance = (int)outValues[0];
            bearing = outValues[1];
            // x points east and y north. Bearing 0 gives y = distance, x = 0; bearing 90 gives x =
            // distance, y ≈ 0.
            float bearingInRadians = (float)(bearing/180*Math.PI);
            y = geodistance * (float)Math.cos(bearingInRadians);
            x = geodistance * (float)Math.sin(bearingInRadians);
        }
    }

    public abstract int getIconType();
    
    /**
     * Example with scope 100: distance 120 → −1 (outside), 80 → 2 (≥ 70), 50 → 1 (≥ 40), 10 → 0.
     * The thresholds use integer division.
     */
    public int getDisplayPart(int scope)
    {
        if (geodistance > scope)
        {
            return -1;
        }
        else if (geodistance>=scope*OUTER_SCOPE/100)
        {
            return 2;
        }
        else if (geodistance>=scope*MIDDLE_SCOPE/100)
        {
            return 1;
        }
        return 0;
    }
    
}
