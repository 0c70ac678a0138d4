/*
 * POI kind marked by poiType 4 that carries a reference image.
 */
package com.pelvalia.data;

public class FTPoi extends POI {
    public ReferenceImage refImage;

    public FTPoi() {
        this.poiType = 4;
    }

    @Override
    public int getIconType() {
        return this.iconType;
    }
}
