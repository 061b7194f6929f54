/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which cannot be had here:
 * only the members this app calls. It draws no map tiles.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over a MapView. */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns whether it wants to be drawn again at once. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}
}
