// Stand-in for the Baidu Map SDK 2.x RouteOverlay: draws an MKRoute as a line through its points,
// with a dot at its start and end.
package com.baidu.mapapi.map;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlay extends Overlay {
	private final MapView mMapView;
	private final List<GeoPoint> mPoints = new ArrayList<GeoPoint>();

	public RouteOverlay(Activity activity, MapView mapView) {
		mMapView = mapView;
	}

	public void setData(MKRoute route) {
		mPoints.clear();
		if (route != null) mPoints.addAll(route.getPoints());
		if (mMapView != null) mMapView.invalidate();
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		if (mPoints.isEmpty()) return;
		Path path = new Path();
		Point p = new Point();
		for (int i = 0; i < mPoints.size(); i++) {
			mapView.getProjection().toPixels(mPoints.get(i), p);
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		canvas.drawPath(path, mapView.mRoutePaint);

		Paint dot = mapView.mMarkerPaint;
		float r = mapView.defaultMarkerSize() / 4f;
		mapView.getProjection().toPixels(mPoints.get(0), p);
		canvas.drawCircle(p.x, p.y, r, dot);
		mapView.getProjection().toPixels(mPoints.get(mPoints.size() - 1), p);
		canvas.drawCircle(p.x, p.y, r, dot);
	}
}
