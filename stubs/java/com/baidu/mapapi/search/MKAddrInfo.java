// Stand-in for the Baidu Map SDK 2.x MKAddrInfo: the result of MKSearch.geocode (type MK_GEOCODE)
// or MKSearch.reverseGeocode (type MK_REVERSEGEOCODE).
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKAddrInfo {
	public static final int MK_GEOCODE = 0;
	public static final int MK_REVERSEGEOCODE = 1;

	public int type;
	public String strAddr;
	public GeoPoint geoPt;
}
