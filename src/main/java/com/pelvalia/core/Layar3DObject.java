/*
 * Base type for things placed in the 3D scene. Subclasses supply a location, recompute their
 * position against a centre location, and draw themselves. The defaults count every object as
 * visible, never hit-test anything, and ignore pause and resume.
 */
package com.pelvalia.core;

import android.location.Location;

import javax.microedition.khronos.opengles.GL10;

public abstract class Layar3DObject
{
    public boolean isVisible(float angle, float direction)
    {
        // By default an object counts as visible in every direction.
        return true;
    }

    protected float distance(float x, float y)
    {
        float distance;

        distance = (float)Math.sqrt(x * x + y * y);
        return distance;
    }

    public abstract Location getLocation();

    public abstract void recalculatePosition(Location aCenter);

    // Determine if the location parameters (angle,distance) are within this object
    public boolean isInside(float angle, float distance)
    {
        // By default no point counts as inside, so taps never select the object.
        return false;
    }

    public abstract void draw(final GL10 gl, final float width, final float height);
    
    public void onResume()
    {
    }

    public void onPause()
    {
    }

}
