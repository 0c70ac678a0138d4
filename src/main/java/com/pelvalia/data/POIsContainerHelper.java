/*
 * Shared focus logic for POI containers. getFocus(float) picks the in-scope POI whose bearing is
 * closest to the viewport heading, within 30°. It keeps that result until a new fetch, a 500 ms
 * timeout, or the lack of any focus forces a new choice. setFocus() pins a POI until
 * clearFocusLock(). Subclasses supply the POIs, the scope and the last fetch time.
 */
package com.pelvalia.data;

import com.pelvalia.core.POIsContainer;

public abstract class POIsContainerHelper implements POIsContainer
{
    /**
     * Milliseconds between automatic focus re-evaluations.
     */
    protected static final long AUTO_FOCUS_REFRESH_INTERVAL = 500;

    private long lastFocustime = 0;
    protected BasePOI focusData = null;
    protected boolean focusLock = false;
    private long lastFocusPOITime = 0;
    
    protected abstract long getLastFetchTime();

    public BasePOI getFocus()
    {
        return focusData;
    }

    public BasePOI getFocus(float viewportCenter)
    {

        BasePOI lastFocus = null;

        BasePOI data[] = getPOIs();
        if (data == null)
        {
            return null;
        }
        // While locked, the pinned POI is returned without any re-evaluation.
        if (focusLock)
        {
            return focusData;
        }

        // reevaluate if focus is correct
        long currenttime = System.currentTimeMillis();
        float focusAngle = 0;
        if (focusData != null)
        {
            focusAngle = focusData.bearing;
        }

        // Shift the viewport angle so it is not below the focus angle
        while (viewportCenter < focusAngle)
        {
            viewportCenter += 360;
        }
        float delta = (viewportCenter - focusAngle) % 360;

        // Re-evaluates when nothing has focus, when the POIs were fetched again, or when 500 ms
        // have passed.
        if (focusData == null || lastFocusPOITime != getLastFetchTime() || currenttime - lastFocustime > AUTO_FOCUS_REFRESH_INTERVAL)
        {

            // Sentinel above any possible angular difference, which cannot exceed 180.
            float nearestDiff = 400; // init with something out of range
            int screenScope = getScope();
            for (BasePOI poi : data)
            {
                if (poi.getDisplayPart(screenScope) >= 0)
                {
                    float diffAngle = poi.bearing;
                    // Example: heading 350, bearing 10 → 370 → difference 20 → min(20, 340) = 20.
                    // This also handles negative bearings.
                    while (diffAngle < viewportCenter)
                    {
                        diffAngle += 360;
                    }
                    float poiDelta = (diffAngle - viewportCenter) % 360;
                    poiDelta = Math.min(poiDelta, 360 - poiDelta); // use shortest
                                                                   // angle

                    if (poiDelta < nearestDiff)
                    {
                        nearestDiff = poiDelta;
                        focusData = poi;
                    }
                }
            }

            // The loop may have picked a POI, but one more than 30° off-centre leaves nothing in
            // focus.
            if (nearestDiff > 360)
            {
                focusData = null;
            }
            else if (nearestDiff > 30)
            {
                focusData = null;
            }

            lastFocustime = currenttime;
            lastFocusPOITime = getLastFetchTime();
        }
        lastFocus = focusData;

        return lastFocus;
    }

    /**
     * Locks focus on the given POI and refreshes the timestamps, so after clearFocusLock() the
     * choice stands for up to 500 ms unless a new fetch arrives.
     */
    public void setFocus(BasePOI poi)
    {
        long currentTime = System.currentTimeMillis();
        focusLock = true;
        focusData = poi;
        lastFocustime = currentTime;
        lastFocusPOITime = getLastFetchTime();

    }

    public boolean isFocusLock()
    {
        return focusLock;
    }

    public void clearFocusLock()
    {
        focusLock = false;
    }

}
