// Stand-in for the Baidu Map SDK 2.x MKDrivingRouteResult: the result of MKSearch.drivingSearch;
// the stand-in gives one plan with one route, getPlan(0).getRoute(0).
package com.baidu.mapapi.search;

public class MKDrivingRouteResult {
	private final MKRoutePlan mPlan;

	MKDrivingRouteResult(MKRoute route) {
		mPlan = new MKRoutePlan(route);
	}

	public MKRoutePlan getPlan(int index) {
		if (index != 0) throw new IndexOutOfBoundsException("plan " + index);
		return mPlan;
	}
}
