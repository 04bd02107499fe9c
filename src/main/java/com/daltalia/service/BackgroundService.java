/*
 * Registers for updates from each of the GPS and network providers present on the device, and
 * removes them in onDestroy. onLocationChanged filters fixes through DataLocate.isUpdateDistance
 * and stores each passing fix as the start point with its provider type and accuracy. It tells the
 * screen at once, then starts a reverse geocode whose handler stores the address and tells the
 * screen again. Every notice goes through AppManager, so only the listener registered there hears
 * it.
 */
package com.daltalia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.daltalia.http.Procedure;
import com.daltalia.manager.AppManager;
import com.daltalia.manager.BaiduGeocoderManager;
import com.daltalia.manager.ObjectManager;
import com.daltalia.object.DataLocate.Mode;
import com.daltalia.object.DataLocate.Type;

/**
 * Follows the phone's position (GPS and network) and keeps the start point: a fix that moved far
 * enough is stored and PROC_FIRST_LOCATION goes to the current screen; its address follows as
 * PROC_LOCATION_ADDRESS.
 */
public class BackgroundService extends Service implements LocationListener {
	/**
	 * Minimum time between updates in milliseconds, requested with a minimum distance of 0, so the
	 * distance filtering is done by isUpdateDistance alone.
	 */
	private static final long UPDATE_TIME = 10000;
	private AppManager mApp = AppManager.getInstance();
	private ObjectManager mObj = ObjectManager.getInstance();
	private LocationManager mLocationManager;
	private Type mType = Type.Gps;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			// A provider the device lacks is skipped rather than requested.
			if (mLocationManager.getProvider(provider) != null) {
				mLocationManager.requestLocationUpdates(provider, UPDATE_TIME, 0, this);
			}
		}
	}

	@Override
	public void onDestroy() {
		mLocationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		if (!mObj.Locate.isUpdateDistance(lat, lng)) return;

		// Any provider other than GPS counts as Network. mType is kept in a field for the address
		// that arrives later.
		mType = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? Type.Gps : Type.Network;
		// The accuracy in metres is truncated to an int radius; e.g. 12.7 becomes 12.
		mObj.Locate.setLocate(lat, lng, mType, Mode.Start, (int) location.getAccuracy());
		send(Procedure.PROC_FIRST_LOCATION);
		new BaiduGeocoderManager(mAddressHandler, this, lat, lng);
	}

	private Handler mAddressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only reverse-geocode results are handled here, and the address is stored under mType
			// as it stands when the reply arrives.
			if (msg.what == Procedure.PROC_FIRST_LOCATION.ordinal()) {
				mObj.Locate.setAddress((String) msg.obj, mType, Mode.Start);
				send(Procedure.PROC_LOCATION_ADDRESS);
			}
		}
	};

	private void send(Procedure proc) {
		// The message carries only the procedure's ordinal, with no data attached.
		Message msg = new Message();
		msg.what = proc.ordinal();
		mApp.onReceive(msg, proc);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
