package com.pelvalia.core;

import android.content.Context;

import com.pelvalia.data.POI;

import javax.microedition.khronos.opengles.GL10;

/*************************************************************************************************************************************************
 * 
 * Renderer for a POI without a 3D object; it draws nothing and is never hit
 * 
 ************************************************************************************************************************************************/
public class POIRenderer1D extends POIRenderer 
{

	// The next line is used for logging
	@SuppressWarnings("unused")
	private static final String TAG = POIRenderer1D.class.getSimpleName();

	/**
	 * This renderer draws nothing and can never be hit.
	 */
	public POIRenderer1D(Context context, POI poi) 
	{
		super(context, poi);
	}

	@Override
	protected boolean drawObject(GL10 gl, boolean focus, float opacity) 
	{
		// Returns false on every call and issues no GL calls.
		return false;
	}

	@Override
	protected float intersect(float[] near, float[] far) {
		// Always returns -1, so a pick ray never registers a hit on this POI.
		return -1;
	}

}
