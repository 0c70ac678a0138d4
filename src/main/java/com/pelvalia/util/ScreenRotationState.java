package com.pelvalia.util;

/**
 * Screen rotation in 90-degree steps, clockwise from portrait.
 */
public interface ScreenRotationState {

	/** Portrait rotation offset */
	int PORTRAIT = 0;

	/** Rotated 90 degrees */
	int LANDSCAPE = 1;

	/** Rotated 180 degrees */
	int PORTRAIT_REVERSE = 2;

	/** Rotated 270 degrees */
	int LANDSCAPE_REVERSE = 3;

	/** Invalid rotation offset */
	int UNKNOWN = -1;

}
