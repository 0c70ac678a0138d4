/*
 * Stand-in for the old Google Maps add-on's MapActivity (outside code, served by no registry):
 * a plain Activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
