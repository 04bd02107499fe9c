// Stand-in for the Baidu Map SDK 2.x Projection: converts between view pixels and GeoPoints,
// linearly around the map centre. Longitude degrees per pixel are those of a 256-pixel-tile web
// mercator map at the zoom level; latitude degrees per pixel shrink by cos(latitude) as they do
// locally on such a map.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Projection {
	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public GeoPoint fromPixels(int x, int y) {
		double lng = mMapView.mCenterLng + (x - mMapView.getWidth() / 2.0) * lngPerPixel();
		double lat = mMapView.mCenterLat - (y - mMapView.getHeight() / 2.0) * latPerPixel();
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}

	/**
	 * Pixel position of the point in the view, written into out (or a new Point when out is null).
	 */
	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) out = new Point();
		double dx = (point.getLongitudeE6() / 1E6 - mMapView.mCenterLng) / lngPerPixel();
		double dy = (mMapView.mCenterLat - point.getLatitudeE6() / 1E6) / latPerPixel();
		out.x = (int) Math.round(mMapView.getWidth() / 2.0 + dx);
		out.y = (int) Math.round(mMapView.getHeight() / 2.0 + dy);
		return out;
	}

	double lngPerPixel() {
		return 360.0 / (256.0 * Math.pow(2, mMapView.mZoom));
	}

	double latPerPixel() {
		return lngPerPixel() * Math.cos(Math.toRadians(mMapView.mCenterLat));
	}
}
