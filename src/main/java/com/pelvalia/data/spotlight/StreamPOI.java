/*
 * A POI for stream entries that sets poiType to 1, reports icon type 0 and adds a category field.
 */
package com.pelvalia.data.spotlight;

import com.pelvalia.data.POI;

/**
 * A POI in a stream.
 *
 */
public class StreamPOI extends POI {
    
    public StreamPOI() {
        super();
        poiType = 1;
    }
    
    @Override
    public int getIconType() {
        return 0;
    }
    
    public int category;
}
