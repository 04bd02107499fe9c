/*
 * Holds the start and destination of a trip plus an ordered list of waypoints. The start has two
 * slots: one filled from Network, Wifi or Gps readings and one from User input. Setting a User
 * start also sets the sForce flag, and while that flag is true getLocate(Start) returns the user
 * slot instead of the device slot. isUpdateDistance compares a new position against the device
 * slot to decide whether it should be refreshed.
 */
package com.daltalia.object;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.daltalia.util.Util;

import java.util.Vector;

public class DataLocate {
	public static final String MODE_KEY="MODE_KEY";
	/**
	 * Distance limit passed to isUpdateDistance; any value above it triggers an update.
	 */
	public static final int UPDATE_DISTANCE = 20;
	public static enum Mode {
		Start, Dest
	};

	public static enum Type {
		Network, Wifi, Gps, User
	};

	/**
	 * locateGps takes every non-User start, locateSForce the User start and locateD the
	 * destination; the setters change each object's fields in place and never replace the object.
	 */
	ItemLocate locateGps = new ItemLocate();
	ItemLocate locateSForce = new ItemLocate();
	ItemLocate locateD = new ItemLocate();
	Vector<ItemLocate> listWayPoint = new Vector<ItemLocate>();
	boolean bSForce = false;
	public void addWayPoint(ItemLocate point){
		listWayPoint.add(point);
	}
	public void delWayPoint(ItemLocate point){
		listWayPoint.remove(point);
	}
	/**
	 * Each waypoint adds three '$'-terminated fields: longitude, then latitude in the offset
	 * server form, then text. Two points give six fields, and an empty list gives an empty string.
	 */
	public String getWayPoints(){
		String wayPoints = "";
		for(ItemLocate item:listWayPoint){
			wayPoints += item.getServerLng() + "$" + item.getServerLat() + "$" + item.getText() + "$";
		}
		return wayPoints;
	}
	public int getWayPointCnt(){
		return listWayPoint.size();
	}
	
    public Vector<ItemLocate> getWayPoint(){
    	return listWayPoint;
    }
    public void clearWayPoint(){
    	listWayPoint.clear();
    }
	/**
	 * Only the text changes; for Dest the type argument is ignored.
	 */
	public void setAddress(String address, Type type, Mode mode) {
		ItemLocate locate = null;
		if (mode == Mode.Start) {
			if (type == Type.User) {
				setSForce(true);
				locate = locateSForce;
			} else {
				locate = locateGps;
			}
			locate.setText(address);
		} else {
			locate = locateD;
			locate.setText(address);
		}
	}

	/**
	 * Only Start slots record radius and type, stored as the enum ordinal (e.g. Gps is 2); Dest
	 * keeps just the point.
	 */
	public void setLocate(double lat, double lng, Type type, Mode mode, int Radius) {
		ItemLocate locate = null;
		if (mode == Mode.Start) {
			if (type == Type.User) {
				setSForce(true);
				locate = locateSForce;
			} else {
				locate = locateGps;
			}
			locate.setGeoPoint(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));
			locate.setRadius(Radius);
			locate.setType(type.ordinal());
		} else {
			locate = locateD;
			locate.setGeoPoint(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));
		}
	}
	

	/**
	 * Routes to the same slot as the coordinate-only overload and also sets the address text
	 * there.
	 */
	public void setLocate(String address, double lat, double lng, Type type, Mode mode, int Radius) {
		ItemLocate locate = null;
		if (mode == Mode.Start) {
			if (type == Type.User) {
				setSForce(true);
				locate = locateSForce;
			} else {
				locate = locateGps;
			}
			locate.setText(address);
			locate.setGeoPoint(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));
			locate.setRadius(Radius);
			locate.setType(type.ordinal());
		} else {
			locate = locateD;
			locate.setText(address);
			locate.setGeoPoint(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));
		}
	}

	public boolean getSForce() {
		return bSForce;
	}

	/**
	 * None of the setters here clear the flag; it returns to false only through a call with false.
	 */
	public void setSForce(boolean bSForce) {
		this.bSForce = bSForce;
	}

	/**
	 * Arguments are degrees, latitude first, but ComparePositionRange is given longitude before
	 * latitude for both points. Returns true when the device slot has no latitude yet (still 0) or
	 * when the returned distance exceeds UPDATE_DISTANCE, e.g. 21 updates and 20 does not.
	 */
	public boolean isUpdateDistance(double SLat, double SLng) {
		boolean bUpdate = false;
		int distance = Util.ComparePositionRange(
				locateGps.getMapLng() / 1E6, locateGps.getMapLat()
						/ 1E6, SLng, SLat);
		if (locateGps.geoPoint.getLatitudeE6() == 0)
			bUpdate = true;
		if (distance > UPDATE_DISTANCE)
			bUpdate = true;
		return bUpdate;
	}

	/**
	 * Start follows the sForce flag; null comes back only for a mode outside the switch.
	 */
	public ItemLocate getLocate(Mode mode) {
		ItemLocate locate = null;
		switch (mode) {
		case Start: {
			locate = getSForce() ? locateSForce : locateGps;
			break;
		}
		case Dest: {
			locate = locateD;
			break;
		}
		default:
			break;
		}
		return locate;
	}
}
