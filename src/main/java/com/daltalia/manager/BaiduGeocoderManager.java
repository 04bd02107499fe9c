/*
 * Each instance runs a single search. The private constructor binds a new MKSearch to the app's
 * shared map manager and to mListener, and each public constructor then starts its query. Results
 * come back through mListener, which turns them into Messages for the handler given at
 * construction. Only address and driving-route results are handled; the other callbacks are empty.
 * None of the constructors reads its Context argument.
 */
package com.daltalia.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.mapapi.search.MKWpNode;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.daltalia.http.Procedure;
import com.daltalia.object.ItemLocate;

import java.util.ArrayList;

/**
 * Runs one Baidu search and posts its result to the caller's handler on the main thread:
 * a keyword search as PROC_GEOCODE_ADDRESS (arg1/arg2 = latitude/longitude E6, obj = address),
 * a reverse geocode as PROC_FIRST_LOCATION (obj = address), a driving route as what 1
 * (obj = MKRoute). Nothing is posted when the search finds nothing.
 */
public class BaiduGeocoderManager {
	/**
	 * Fixed what for route messages; address messages use Procedure ordinals instead.
	 */
	private static final int ROUTE_RESULT = 1;
	private Handler mHandler;
	private MKSearch mSearch = new MKSearch();

	private BaiduGeocoderManager(Handler handler) {
		mHandler = handler;
		// Binds the search to the map manager stored by AppManager.initMapManager, which is null
		// until that call.
		mSearch.init(AppManager.getInstance().getMapManager(), mListener);
	}

	public BaiduGeocoderManager(Handler handler, Context context, String keyword, String city) {
		this(handler);
		mSearch.geocode(keyword, city);
	}

	public BaiduGeocoderManager(Handler handler, Context context, double lat, double lng) {
		this(handler);
		// Converts degrees to microdegrees, truncating toward zero; e.g. lat 31.5 becomes
		// 31500000.
		mSearch.reverseGeocode(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));
	}

	/**
	 * The route goes through the way points the user has set.
	 */
	public BaiduGeocoderManager(Handler handler, Context context, String sCity, MKPlanNode start,
			String dCity, MKPlanNode dest) {
		this(handler);
		ArrayList<MKWpNode> wayPoints = new ArrayList<MKWpNode>();
		// Way points are taken from the shared DataLocate in its list order, each named by its
		// text.
		for (ItemLocate item : ObjectManager.getInstance().Locate.getWayPoint()) {
			MKWpNode node = new MKWpNode();
			node.name = item.getText();
			node.pt = item.getGeoPoint();
			wayPoints.add(node);
		}
		mSearch.drivingSearch(sCity, start, dCity, dest, wayPoints);
	}

	private MKSearchListener mListener = new MKSearchListener() {
		@Override
		public void onGetAddrResult(MKAddrInfo result, int error) {
			// On a nonzero error or a missing result nothing is posted, so the caller gets no
			// message on failure.
			if (error != 0 || result == null) return;
			Message msg = new Message();
			msg.obj = result.strAddr;
			// Forward and reverse geocodes both arrive here, and the type tells them apart. Only
			// the forward result carries coordinates: latitude in arg1, longitude in arg2.
			if (result.type == MKAddrInfo.MK_GEOCODE) {
				msg.what = Procedure.PROC_GEOCODE_ADDRESS.ordinal();
				msg.arg1 = result.geoPt.getLatitudeE6();
				msg.arg2 = result.geoPt.getLongitudeE6();
			} else {
				msg.what = Procedure.PROC_FIRST_LOCATION.ordinal();
			}
			mHandler.sendMessage(msg);
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
			if (error != 0 || result == null) return;
			// Only the first route of the first plan is sent, as obj of a message obtained from
			// the handler.
			mHandler.sendMessage(mHandler.obtainMessage(ROUTE_RESULT, result.getPlan(0).getRoute(0)));
		}

		// These callbacks belong to search kinds this class never starts.
		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult result, int error) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int error) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int error) {
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int error) {
		}
	};
}
