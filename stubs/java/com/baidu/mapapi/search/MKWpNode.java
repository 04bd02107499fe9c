// Stand-in for the Baidu Map SDK 2.x MKWpNode: a way point of MKSearch.drivingSearch, given by its
// point, or by its name (and city) when pt is null.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKWpNode {
	public String city;
	public String name;
	public GeoPoint pt;
}
