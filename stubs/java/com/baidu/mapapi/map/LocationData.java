// Stand-in for the Baidu Map SDK 2.x LocationData: a position in degrees for MyLocationOverlay.
package com.baidu.mapapi.map;

public class LocationData {
	public double latitude;
	public double longitude;
}
