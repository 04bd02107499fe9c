/*
 * A map view that only works inside a LocateDMemo activity. When the map itself does not handle a
 * touch, lifting the finger moves the host's chosen point to the touched spot, recentres the map
 * there, places the move marker and starts an address lookup.
 */
package com.daltalia.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.mapapi.map.MapView;

class MyLocationDMemoMapView extends MapView
{
	// 上下文对象
	LocateDMemo mContext;

	/**
	 * 赋值上下文
	 */
	public MyLocationDMemoMapView(Context context) 
	{
		super(context);
		// The cast fails with ClassCastException if this view is inflated in any other activity.
		mContext = (LocateDMemo)context;
	}
	public MyLocationDMemoMapView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mContext = (LocateDMemo)context;
	}
	public MyLocationDMemoMapView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		mContext = (LocateDMemo)context;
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
				// 当前事件位置
				int x = (int)event.getX();
				// The pixel is converted through the host's mMapView projection. The point is
				// stored in mMovePoint and then passed to the move, marker and address calls.
				int y = (int)event.getY();
				
				// 触摸点对应的地理位置
				mContext.mMovePoint = mContext.mMapView.getProjection().fromPixels(x, y);
				
				// 地图移动到该位置
				mContext.moveMyLocation(mContext.mMovePoint);
				
				// 地图上移动图标设置到该位置
				mContext.setMarker(mContext.mLocMoveOverlay, mContext.mMovePoint, false);
				
				// 地理位置检索
				mContext.findAddress(mContext.mMovePoint);
			}
			
		}
		
		// True is returned in every case, so every touch event counts as consumed.
		return true;
	}
}
