/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which cannot be had here:
 * only the members this app calls. It draws no map tiles.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Turns points on the earth into pixels of a MapView, around the map's centre. */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		// 256 pixels span 360 degrees at zoom 0, twice as many at each level.
		double pixelsPerMicroDegree = 256.0 * Math.pow(2, mapView.zoom) / 360e6;
		GeoPoint center = mapView.center == null ? new GeoPoint(0, 0) : mapView.center;
		out.x = mapView.getWidth() / 2 + (int) ((point.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerMicroDegree);
		out.y = mapView.getHeight() / 2 - (int) ((point.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerMicroDegree);
		return out;
	}
}
