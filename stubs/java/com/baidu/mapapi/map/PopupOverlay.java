// Stand-in for the Baidu Map SDK 2.x PopupOverlay: a bitmap shown above a point of its MapView.
// It attaches itself to the MapView (it is not one of getOverlays()); a tap on the shown bitmap
// calls the listener's onClickedPopup(0).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay {
	private final MapView mMapView;
	private final PopupClickListener mListener;
	private Bitmap mBitmap;
	private GeoPoint mPoint;
	private int mYOffset;
	private boolean mShown;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		mMapView = mapView;
		mListener = listener;
		if (mapView != null) mapView.mPopups.add(this);
	}

	/**
	 * Shows the bitmap centred above point, its bottom edge yOffset pixels above the point.
	 */
	public void showPopup(Bitmap bitmap, GeoPoint point, int yOffset) {
		mBitmap = bitmap;
		mPoint = (point == null) ? null : new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
		mYOffset = yOffset;
		mShown = bitmap != null && point != null;
		if (mMapView != null) mMapView.invalidate();
	}

	public void hidePop() {
		mShown = false;
		if (mMapView != null) mMapView.invalidate();
	}

	/**
	 * Bitmap bounds on screen, or null while hidden.
	 */
	Rect bounds(MapView mapView) {
		if (!mShown) return null;
		Point p = mapView.getProjection().toPixels(mPoint, null);
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int bottom = p.y - mYOffset;
		return new Rect(p.x - w / 2, bottom - h, p.x - w / 2 + w, bottom);
	}

	/**
	 * Offers a tap at (x, y); true when it hit the shown bitmap and the listener was told.
	 */
	boolean tap(MapView mapView, int x, int y) {
		Rect bounds = bounds(mapView);
		if (bounds == null || !bounds.contains(x, y)) return false;
		if (mListener != null) mListener.onClickedPopup(0);
		return true;
	}

	void draw(Canvas canvas, MapView mapView) {
		Rect bounds = bounds(mapView);
		if (bounds != null) canvas.drawBitmap(mBitmap, bounds.left, bounds.top, null);
	}
}
