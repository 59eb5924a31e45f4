/*
 * Tracks the runner's position on a map, records accepted fixes during an active run, sums the
 * distance between them and draws the route. onLocationChanged filters each fix; when it keeps
 * one, it adds the leg's length to totalDistance and adds a MapRouteSegment overlay for that leg
 * to the map. addLocation and setRoute fill the same list from other sources. drawMyLocation also
 * redraws every leg of the list on each pass. Degrees become GeoPoint microdegrees by multiplying
 * by 1E6 and truncating to int.
 */
package com.velravia.RunTrainer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class MapRouteOverlay extends MyLocationOverlay {
	/**
	 * MapView whose overlay list receives one segment per drawn leg.
	 */
	private MapView currentMap;
	/**
	 * Accepted fixes in order; each consecutive pair forms one route leg.
	 */
	private ArrayList<Location> locationArray;
	
	/**
	 * Metres summed over legs accepted in onLocationChanged only; addLocation and setRoute leave
	 * it unchanged.
	 */
	public float totalDistance;
	/**
	 * Last positive accuracy in metres from any fix; starts at 100 and updates even when no run is
	 * active.
	 */
	public float currentAccuracy;
	
	public MapRouteOverlay(Context context, MapView mapView) {
		super(context, mapView);
		
		locationArray = new ArrayList<Location>();
		currentMap = mapView;
		
		totalDistance = 0;
		currentAccuracy = 100;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		
		if ((location != null) && (location.getAccuracy() > 0)) currentAccuracy = location.getAccuracy();
		
		// Fixes are recorded only while a run exists and is neither paused nor finished.
		if ((location != null) && (CurrentRun.runMade)&&(!CurrentRun.getCurrentRun().runPaused)&&(!CurrentRun.getCurrentRun().runFinished)) {
			if (locationArray.size()>0) {
				// Compares references, so only the very same Location object delivered again is
				// skipped.
				if (locationArray.get(locationArray.size()-1)!=location) {
					// Example: a fix with 15 m accuracy lying 12 m from the last point is kept and
					// adds 12 to totalDistance; one with 25 m accuracy, or only 8 m away, is
					// dropped.
					if ((location.getAccuracy()!=0)&&(location.getAccuracy()<20)) {	
						if (location.distanceTo(locationArray.get(locationArray.size()-1))>10) {
							Log.d("DEBUG", "Accuracy: " + location.getAccuracy());
							totalDistance += location.distanceTo(locationArray.get(locationArray.size()-1));
							locationArray.add(location);

							// Example: latitude 51.5 becomes 51500000 microdegrees.
							GeoPoint _geoFrom = new GeoPoint((int)(locationArray.get(locationArray.size()-2).getLatitude()*1E6), (int)(locationArray.get(locationArray.size()-2).getLongitude()*1E6));
							GeoPoint _geoTo = new GeoPoint((int)(locationArray.get(locationArray.size()-1).getLatitude()*1E6), (int)(locationArray.get(locationArray.size()-1).getLongitude()*1E6));
							drawLine(_geoFrom, _geoTo);
						}
					}
				}
			} else {
				// The first fix of a run is stored without the accuracy or distance checks and
				// adds no distance.
				locationArray.add(location);
			}
				
		}
	}
	
	/**
	 * Each call adds a new overlay, so the map's overlay list grows by one per leg.
	 */
	private void drawLine(GeoPoint p1, GeoPoint p2) {
		List<Overlay> overlays = currentMap.getOverlays();
        overlays.add(new MapRouteSegment(p1, p2));
	}
	
	/**
	 * Stores the fix without drawing a segment or changing totalDistance.
	 */
	public void addLocation(Location _loc) {
		locationArray.add(_loc);
	}

	/**
	 * Draws the leg from the previously stored point once the list holds at least two fixes.
	 */
	public void addLocation(Location _loc, boolean update) {
		locationArray.add(_loc);
		
		if (locationArray.size()>1) {
			GeoPoint _geoFrom = new GeoPoint((int)(locationArray.get(locationArray.size()-2).getLatitude()*1E6), (int)(locationArray.get(locationArray.size()-2).getLongitude()*1E6));
			GeoPoint _geoTo = new GeoPoint((int)(locationArray.get(locationArray.size()-1).getLatitude()*1E6), (int)(locationArray.get(locationArray.size()-1).getLongitude()*1E6));
			drawLine(_geoFrom, _geoTo);
		}
	}

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
		
		Projection projection = mapView.getProjection();
		Paint paint = new Paint(); // set up paint object
		paint.setColor(10289679);
		paint.setStrokeWidth(5.0f);
		paint.setAntiAlias(true);
		
		// Draws every leg of the full list on each redraw of the location marker, in addition to
		// the segment overlays already on the map.
		if (locationArray.size()>1) {
			for (int i=1;i<locationArray.size();i++) {
				Point from = new Point();
				GeoPoint _geoFrom = new GeoPoint((int)(locationArray.get(i-1).getLatitude()*1E6), (int)(locationArray.get(i-1).getLongitude()*1E6));
				projection.toPixels(_geoFrom, from); // calc FROM point

				Point to = new Point();
				GeoPoint _geoTo = new GeoPoint((int)(locationArray.get(i).getLatitude()*1E6), (int)(locationArray.get(i).getLongitude()*1E6));
				projection.toPixels(_geoTo, to); // calc TO point

				Path path = new Path();
				path.moveTo(from.x, from.y); // start point

				path.lineTo(to.x, to.y); // end point

				canvas.drawPath(path, paint); //draw line
			}
		}
	}
	
	/**
	 * Returns the live list, so changes made by the caller alter the recorded route.
	 */
	public ArrayList<Location> getLocationArray() {
		return locationArray;
	}
	
	/**
	 * Keeps the given list itself as the route, so later additions go into the caller's list, and
	 * adds one segment overlay per consecutive pair.
	 */
	public void setRoute(ArrayList<Location> _locArray) {
		locationArray = _locArray;
		
		if (locationArray.size()>1) {
			for (int i=1;i<locationArray.size();i++) {
				GeoPoint _geoFrom = new GeoPoint((int)(locationArray.get(i-1).getLatitude()*1E6), (int)(locationArray.get(i-1).getLongitude()*1E6));
				GeoPoint _geoTo = new GeoPoint((int)(locationArray.get(i).getLatitude()*1E6), (int)(locationArray.get(i).getLongitude()*1E6));
				drawLine(_geoFrom, _geoTo);
			}
		}
	}
	

	/**
	 * Overlay for one leg, kept as two fixed GeoPoints and reprojected to screen pixels on each
	 * draw so it follows panning and zooming.
	 */
	private class MapRouteSegment extends Overlay {
		GeoPoint _gp1;
		GeoPoint _gp2;

		public MapRouteSegment(GeoPoint gp1, GeoPoint gp2) {
			this._gp1 = gp1;
			this._gp2 = gp2;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			Projection projection = mapView.getProjection();
			Paint paint = new Paint();
			Point point = new Point();
			projection.toPixels(_gp1, point);
			paint.setColor(10289679);
			Point point2 = new Point();
			projection.toPixels(_gp2, point2);
			paint.setStrokeWidth(5);
			// setColor also sets alpha, so this later call decides the transparency: 120 out of
			// 255.
			paint.setAlpha(120);
			canvas.drawLine(point.x, point.y, point2.x, point2.y, paint);
			super.draw(canvas, mapView, shadow);
		}
	}
}
