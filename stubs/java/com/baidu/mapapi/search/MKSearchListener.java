// Stand-in for the Baidu Map SDK 2.x MKSearchListener: receives MKSearch results on the main
// thread. error is 0 on success; on failure the result is null.
package com.baidu.mapapi.search;

public interface MKSearchListener {
	void onGetWalkingRouteResult(MKWalkingRouteResult result, int error);

	void onGetTransitRouteResult(MKTransitRouteResult result, int error);

	void onGetSuggestionResult(MKSuggestionResult result, int error);

	void onGetPoiResult(MKPoiResult result, int type, int error);

	void onGetPoiDetailSearchResult(int type, int error);

	void onGetDrivingRouteResult(MKDrivingRouteResult result, int error);

	void onGetBusDetailResult(MKBusLineResult result, int error);

	void onGetAddrResult(MKAddrInfo info, int error);
}
