/*
 * Map view for the Route activity that turns a tap on the map into a newly chosen position. When
 * the base MapView does not handle a touch, the finger-up pixel is converted to a GeoPoint. Route
 * then moves its location to that point, sets the move marker and looks up the address.
 */
package com.daltalia.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.mapapi.map.MapView;

class RouteMapView extends MapView {
	Route mContext;
	
	/**
	 * The hosting context must be a Route; any other context makes this cast throw.
	 */
	public RouteMapView(Context context) {
		super(context);
		mContext = (Route)context;
	}

	public RouteMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = (Route)context;
	}

	public RouteMapView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		mContext = (Route)context;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if(!super.onTouchEvent(event)){
			if(event.getAction()==MotionEvent.ACTION_UP){
				int x = (int)event.getX();
				int y = (int)event.getY();
				mContext.mMovePoint = mContext.mMapView.getProjection().fromPixels(x, y);
				mContext.moveMyLocation(mContext.mMovePoint);
				mContext.setMarker(mContext.mLocMoveOverlay, mContext.mMovePoint);
				mContext.findAddress(mContext.mMovePoint);
			}	
		}
		// Every touch is reported as consumed, whether or not the map handled it.
		return true;
	}
	
}
