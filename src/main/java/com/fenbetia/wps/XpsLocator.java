/*
 * Declares a periodic location request that reports through a callback, with preset accuracy
 * levels for desiredAccuracy.
 */
package com.fenbetia.wps;

interface XpsLocator
{
	static final int EXACT_ACCURACY = 50;
	static final int BLOCK_ACCURACY = 250;
	static final int CITY_ACCURACY = 3000;

	void getXPSLocation(WPSAuthentication authentication, int period, int desiredAccuracy, WPSPeriodicLocationCallback callback);
}
