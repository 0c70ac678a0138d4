/*
 * Contract for locking a POI and asking whether it is locked.
 */
package com.pelvalia.data;

public interface PoiLocker {
    public void lock(POI poi);

    public boolean isLocked(POI poi);
}
