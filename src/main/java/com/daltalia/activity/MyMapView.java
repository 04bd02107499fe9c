/*
 * A map view for the Rider activity that handles taps the map itself leaves unhandled. When the
 * bottom info panel for the current call state is showing, a tap only hides it. Otherwise the
 * tapped spot becomes the host's mTabGeoPoint: the location overlay, map centre and address lookup
 * all move there, and bMapTabPoint marks the point as chosen by tap.
 */
package com.daltalia.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;

class MyMapView extends MapView
{
	// 上下文对象
	Rider mContext;

	/**
	 * 赋值上下文
	 */
	public MyMapView(Context context) 
	{
		super(context);
		// The cast throws ClassCastException unless the view lives inside a Rider.
		mContext = (Rider)context;
	}
	public MyMapView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mContext = (Rider)context;
	}
	public MyMapView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		mContext = (Rider)context;
	}

	/**
	 * 地图触摸操作事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// 触屏
		if (!super.onTouchEvent(event))
		{
			// 抬起事件
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// 底部信息栏
				View mapBottom = (mContext.mCallState == Rider.CallState.Single) ? mContext.mMapBottomRiderSingle : mContext.mMapBottomRiderMulti;

				// 底部信息栏关闭
				if(mapBottom != null && mapBottom.getVisibility() != View.GONE)
				{
					// With the panel open, a tap only closes it and restores the request controls
					// and map icon. It returns early, so the tap point is not picked.
					mapBottom.setVisibility(View.GONE);

					mContext.setVisibleRequest();
					mContext.setResetMapIcon();
					return true;
				}
				
				// 当前事件位置
				int x = (int)event.getX();
				// The tap is converted through the host's mapView projection into mTabGeoPoint,
				// which the following steps all read.
				int y = (int)event.getY();
				
				// 触摸点对应的地理位置
				mContext.mTabGeoPoint = mContext.mapView.getProjection().fromPixels(x, y);
				
				// 定位图层移动到触摸位置
				LocationData locData = new LocationData();
				// The E6 values are integer microdegrees, so dividing by 1E6 gives degrees. For
				// example, 39915000 becomes 39.915.
				locData.latitude = mContext.mTabGeoPoint.getLatitudeE6() / 1E6;
				locData.longitude = mContext.mTabGeoPoint.getLongitudeE6() / 1E6;
				mContext.mLocOverlay.setData(locData); 
				
				// 地图移动到该位置
				mContext.moveMyLocation(mContext.mTabGeoPoint);
				
				// 地理位置检索
				mContext.findAddress(mContext.mTabGeoPoint);

				// true:使用点击位置
				mContext.bMapTabPoint = true;

				// 刷新地图
				mContext.mapView.refresh();
			}
			
		}
		
		// All touch events are reported as consumed.
		return true;
	}
}
