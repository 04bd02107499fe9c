// Stand-in for the Baidu Map SDK 2.x MKRoute: a driving route as the straight legs between its
// points (start, way points, end); its distance is the sum of the legs' great-circle lengths.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MKRoute {
	private final List<GeoPoint> mPoints;
	private final int mDistance;

	MKRoute(List<GeoPoint> points) {
		mPoints = Collections.unmodifiableList(new ArrayList<GeoPoint>(points));
		double metres = 0;
		for (int i = 1; i < points.size(); i++) {
			metres += Places.distance(points.get(i - 1), points.get(i));
		}
		mDistance = (int) Math.round(metres);
	}

	/**
	 * Length in metres.
	 */
	public int getDistance() {
		return mDistance;
	}

	public GeoPoint getStart() {
		return mPoints.get(0);
	}

	public GeoPoint getEnd() {
		return mPoints.get(mPoints.size() - 1);
	}

	/**
	 * The route's points in order (the stand-in's own accessor; RouteOverlay draws them).
	 */
	public List<GeoPoint> getPoints() {
		return mPoints;
	}
}
