// Stand-in for the Baidu Map SDK 2.x MKWalkingRouteResult: only a parameter type of MKSearchListener; the
// stand-in search never produces one.
package com.baidu.mapapi.search;

public class MKWalkingRouteResult {
}
