// Stand-in for the Baidu Map SDK 2.x MapController: sets the centre and zoom of its MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	static final int MIN_ZOOM = 3;
	static final int MAX_ZOOM = 19;

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void enableClick(boolean enable) {
		mMapView.mClickEnabled = enable;
	}

	public void setZoom(int zoom) {
		mMapView.mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		mMapView.invalidate();
	}

	public void setCenter(GeoPoint point) {
		if (point == null) return;
		// The centre is kept as numbers, so later changes to the caller's GeoPoint do not move the map.
		mMapView.mCenterLat = point.getLatitudeE6() / 1E6;
		mMapView.mCenterLng = point.getLongitudeE6() / 1E6;
		mMapView.invalidate();
	}

	/**
	 * No animation in the stand-in: the map jumps to the point.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
