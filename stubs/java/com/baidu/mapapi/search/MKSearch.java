// Stand-in for the Baidu Map SDK 2.x MKSearch: geocode, reverse geocode and driving routes answered
// from the stand-in's place list (Places). Each accepted request returns 0 and its result reaches the
// listener later on the main thread; when nothing matches the listener gets a null result and error
// NOT_FOUND (100). A request before init returns -1.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MKSearch {
	static final int NOT_FOUND = 100;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MKSearchListener mListener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return listener != null;
	}

	/**
	 * Looks key up by place name (or address), within city when that city is known.
	 */
	public int geocode(String key, String city) {
		if (mListener == null) return -1;
		Places.Place place = Places.find(key, city);
		MKAddrInfo info = null;
		if (place != null) {
			info = new MKAddrInfo();
			info.type = MKAddrInfo.MK_GEOCODE;
			info.strAddr = place.address;
			info.geoPt = place.point();
		}
		postAddr(info);
		return 0;
	}

	/**
	 * Answers with the address of the place nearest to point.
	 */
	public int reverseGeocode(GeoPoint point) {
		if (mListener == null || point == null) return -1;
		Places.Place place = Places.nearest(point);
		MKAddrInfo info = null;
		if (place != null) {
			info = new MKAddrInfo();
			info.type = MKAddrInfo.MK_REVERSEGEOCODE;
			info.strAddr = place.address;
			info.geoPt = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
		}
		postAddr(info);
		return 0;
	}

	/**
	 * A route from start through each way point (may be null) to end. A node without a point
	 * (pt null, or 0,0 as an unset point) is looked up by its name in its city.
	 */
	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end,
			List<MKWpNode> wayPoints) {
		if (mListener == null) return -1;
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		boolean found = start != null && addPoint(points, start.pt, start.name, startCity);
		if (found && wayPoints != null) {
			for (MKWpNode node : wayPoints) {
				found = found && node != null && addPoint(points, node.pt, node.name, node.city);
			}
		}
		found = found && end != null && addPoint(points, end.pt, end.name, endCity);

		final MKDrivingRouteResult result = found ? new MKDrivingRouteResult(new MKRoute(points)) : null;
		final MKSearchListener listener = mListener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetDrivingRouteResult(result, (result == null) ? NOT_FOUND : 0);
			}
		});
		return 0;
	}

	private static boolean addPoint(List<GeoPoint> points, GeoPoint pt, String name, String city) {
		if (pt == null || (pt.getLatitudeE6() == 0 && pt.getLongitudeE6() == 0)) {
			Places.Place place = Places.find(name, city);
			if (place == null) return false;
			points.add(place.point());
		} else {
			// copied, so later changes to the caller's GeoPoint do not change the route
			points.add(new GeoPoint(pt.getLatitudeE6(), pt.getLongitudeE6()));
		}
		return true;
	}

	private void postAddr(final MKAddrInfo info) {
		final MKSearchListener listener = mListener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetAddrResult(info, (info == null) ? NOT_FOUND : 0);
			}
		});
	}
}
