// Stand-in for Google Maps v1 (com.google.android.maps): turns points into pixels of its MapView
// with the Web Mercator projection around the map's centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private static double[] world(GeoPoint p, double scale) {
		double lon = p.getLongitudeE6() / 1E6, lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		double x = (lon + 180) / 360 * scale;
		double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * scale;
		return new double[] {x, y};
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) out = new Point();
		double scale = 256 * Math.pow(2, mapView.zoom);
		double[] p = world(in, scale);
		double[] c = world(mapView.center, scale);
		out.set((int) Math.round(p[0] - c[0] + mapView.getWidth() / 2.0), (int) Math.round(p[1] - c[1] + mapView.getHeight() / 2.0));
		return out;
	}
}
