// Stand-in for the Baidu Map SDK 2.x MKRoutePlan: one plan of a driving search; the stand-in's
// plans hold a single route.
package com.baidu.mapapi.search;

public class MKRoutePlan {
	private final MKRoute mRoute;

	MKRoutePlan(MKRoute route) {
		mRoute = route;
	}

	public MKRoute getRoute(int index) {
		if (index != 0) throw new IndexOutOfBoundsException("route " + index);
		return mRoute;
	}
}
