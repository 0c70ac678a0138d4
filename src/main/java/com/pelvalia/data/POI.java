/*
 * Abstract base for points of interest, holding identity, display text, icon and object data,
 * altitude, actions and distance values. Equality and hashing use the id alone. getDisplayPart
 * places the POI in a distance band from geodistance, and PoiComparator sorts by
 * translatedGeodistance.
 */
package com.pelvalia.data;

import com.pelvalia.core.animation.AnimationsContainer;

import java.util.Comparator;

public abstract class POI {
    /**
     * Percentages of the maximum distance where the outer and middle bands start, used by
     * getDisplayPart.
     */
    public static final int OUTER_SCOPE = 70;
    public static final int MIDDLE_SCOPE = 40;
    public static final String STYLE_COLLAPSED = "collapsed";
    public static final String STYLE_CLASSIC = "classic";

    float[] outValues = new float[2];

    public String id;
    public String title;
    public int iconType;
    public int poiType;
    public String iconURL;
    public String imageURL = null;
    public String description;
    public float x, y;
    public boolean isUpdated;
    public boolean isTitleOnly;
    public Transform transform;
    public int dimension = 1; // 3 = model, 2 = image, 1 = other
    public String footnote = null;
    public boolean hasAltitude = false;
    public boolean hasRelativeAlt = false;
    public float altitude, relativeAlt;
    public POIObject object;
    public PoiAction[] actions = null;

    public float bearing;
    public int geodistance;
    public int translatedGeodistance;
    public boolean inFocus = false;
    public boolean showSmallBiw = true;
    public boolean showBiwOnClick = true;
    public AnimationsContainer animations = new AnimationsContainer();

    @Override
    public boolean equals(Object o) {
        // Only FTPoi and GeoPOI instances with the same id are equal. id must be set before
        // comparing or hashing, since a null id throws.
        return o == this || (o instanceof FTPoi && id.equals(((FTPoi) o).id))
                || (o instanceof GeoPOI && id.equals(((GeoPOI) o).id));
    }

    @Override
    public int hashCode() {
        // Agrees with equals because both depend only on id.
        return id.hashCode();
    }

    /**
     * @return 0 if poi in first part <br>
     *         1 if poi in second part <br>
     *         2 if poi in third part<br>
     *         -1 if not displayed
     */
    public int getDisplayPart(int maxDistance) {
        int poiDistance = geodistance;
        if (poiDistance > maxDistance) {
            // not displayed
            return -1;
        }
        // Multiplying before dividing keeps small ranges usable: maxDistance 15 gives 15*70/100 =
        // 10. With maxDistance 1000 the bands start at 700 and 400, so 1200 gives -1, 850 gives 2,
        // 500 gives 1 and 300 gives 0.
        if (poiDistance >= maxDistance * OUTER_SCOPE / 100) {
            // third part
            return 2;
        }
        if (poiDistance >= maxDistance * MIDDLE_SCOPE / 100) {
            // second part
            return 1;
        }
        // first part
        return 0;
    }

    public abstract int getIconType();

    public static class POIObject {
        public String url;
        public String reducedURL;
        public String previewImage;
        public float size = 1;
        public String contentType;
    }

    public static class PoiComparator<T extends POI> implements Comparator<T> {

        @Override
        public int compare(T o1, T o2) {
            // Sorts in ascending translatedGeodistance, so nearer POIs come first.
            return o1.translatedGeodistance - o2.translatedGeodistance;
        }
    }
}
