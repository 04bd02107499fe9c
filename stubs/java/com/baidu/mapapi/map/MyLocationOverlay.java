// Stand-in for the Baidu Map SDK 2.x MyLocationOverlay: one marker centred on a LocationData
// position. MapView calls dispatchTap() when a tap lands on the marker.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyLocationOverlay extends Overlay {
	private final MapView mMapView;
	private GeoPoint mPoint;
	private Drawable mMarker;

	public MyLocationOverlay(MapView mapView) {
		mMapView = mapView;
	}

	public void setData(LocationData data) {
		mPoint = (data == null) ? null
				: new GeoPoint((int) Math.round(data.latitude * 1E6), (int) Math.round(data.longitude * 1E6));
		if (mMapView != null) mMapView.invalidate();
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
		if (mMapView != null) mMapView.invalidate();
	}

	/**
	 * Called by the MapView when the marker is tapped; true means the tap was used.
	 */
	protected boolean dispatchTap() {
		return false;
	}

	/**
	 * Marker bounds on screen, or null while there is no position.
	 */
	Rect bounds(MapView mapView) {
		if (mPoint == null) return null;
		Point p = mapView.getProjection().toPixels(mPoint, null);
		return markerBounds(mMarker, p, false, mapView);
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		Rect bounds = bounds(mapView);
		if (bounds != null) drawMarker(canvas, mMarker, bounds, mapView);
	}
}
