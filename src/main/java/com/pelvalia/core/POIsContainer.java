/*
 * Contract for a source of points of interest. It exposes the current POIs and the ones to remove,
 * a scope, focus selection with an optional lock, display colours, and a way to force an update.
 */
package com.pelvalia.core;

import android.graphics.Bitmap;

import com.pelvalia.data.BasePOI;

public interface POIsContainer
{
    boolean hasContent();
    int getScope();
    BasePOI[] getPOIs();
    BasePOI getFocus();
    /**
     * Chooses focus from the viewport heading in degrees, not from a stored value.
     */
    BasePOI getFocus(float viewportCenter);
    void setFocus(BasePOI object);
    boolean isFocusLock();
    void clearFocusLock();
    BasePOI[] getPOIsToDelete();
    
    int getBIWBackgroundColor();
    int getInnerColor();
    
    void forcePOIUpdate(boolean immediately, String description);
    public Bitmap[][] getCustomCiws();

}
