/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which cannot be had here:
 * only the members this app calls. It draws no map tiles.
 */
package com.google.android.maps;

import android.app.Activity;

/** An Activity that may hold a MapView. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
