// Stand-in for the Baidu Map SDK 2.x MapView: a plain View (inflatable from XML) that keeps its
// overlays, a centre and a zoom level, draws the overlays on a light background, pans on a drag and
// offers a tap (ACTION_UP without drag) to a shown popup, then to the ItemizedOverlay item or the
// MyLocationOverlay marker under it. onTouchEvent returns false for a tap nobody used, so a subclass
// can handle it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int BACKGROUND_COLOR = 0xFFF2EFE9;
	private static final String KEY_CENTER_LAT = "com.baidu.mapapi.map.MapView.centerLat";
	private static final String KEY_CENTER_LNG = "com.baidu.mapapi.map.MapView.centerLng";
	private static final String KEY_ZOOM = "com.baidu.mapapi.map.MapView.zoom";

	// Centre in degrees (central Shanghai until the app sets one) and zoom level.
	double mCenterLat = 31.230416;
	double mCenterLng = 121.473701;
	int mZoom = 12;
	boolean mClickEnabled = true;

	final List<PopupOverlay> mPopups = new ArrayList<PopupOverlay>();
	final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint mRoutePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);

	// Touch state: where the finger went down, the centre then, and whether it became a drag.
	private float mDownX;
	private float mDownY;
	private double mDownLat;
	private double mDownLng;
	private boolean mDragging;

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mMarkerPaint.setColor(0xFF3366CC);
		mRoutePaint.setColor(0xCC3366CC);
		mRoutePaint.setStyle(Paint.Style.STROKE);
		mRoutePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		mRoutePaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public void refresh() {
		invalidate();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void destroy() {
		mOverlays.clear();
		mPopups.clear();
	}

	public void onSaveInstanceState(Bundle outState) {
		if (outState == null) return;
		outState.putDouble(KEY_CENTER_LAT, mCenterLat);
		outState.putDouble(KEY_CENTER_LNG, mCenterLng);
		outState.putInt(KEY_ZOOM, mZoom);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState == null || !savedInstanceState.containsKey(KEY_ZOOM)) return;
		mCenterLat = savedInstanceState.getDouble(KEY_CENTER_LAT, mCenterLat);
		mCenterLng = savedInstanceState.getDouble(KEY_CENTER_LNG, mCenterLng);
		mZoom = savedInstanceState.getInt(KEY_ZOOM, mZoom);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mDownLat = mCenterLat;
			mDownLng = mCenterLng;
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - mDownX;
			float dy = event.getY() - mDownY;
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (!mDragging && dx * dx + dy * dy > slop * slop) mDragging = true;
			if (mDragging) {
				// The point under the finger stays under it: the centre moves the other way.
				mCenterLng = mDownLng - dx * mProjection.lngPerPixel();
				mCenterLat = mDownLat + dy * mProjection.latPerPixel();
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mDragging = false;
				return true;
			}
			return mClickEnabled && dispatchMapTap((int) event.getX(), (int) event.getY());
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			return true;
		}
		return true;
	}

	/**
	 * Offers a tap to a shown popup, then to the topmost ItemizedOverlay item under it, then to a
	 * MyLocationOverlay marker under it; true when one of them used it.
	 */
	private boolean dispatchMapTap(int x, int y) {
		for (int i = mPopups.size() - 1; i >= 0; i--) {
			if (mPopups.get(i).tap(this, x, y)) return true;
		}
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i) instanceof ItemizedOverlay) {
				ItemizedOverlay<?> overlay = (ItemizedOverlay<?>) overlays.get(i);
				int index = overlay.hitIndex(this, x, y);
				if (index >= 0 && overlay.onTap(index)) return true;
			}
		}
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i) instanceof MyLocationOverlay) {
				MyLocationOverlay overlay = (MyLocationOverlay) overlays.get(i);
				Rect bounds = overlay.bounds(this);
				if (bounds != null && bounds.contains(x, y) && overlay.dispatchTap()) return true;
			}
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this);
		}
		for (PopupOverlay popup : mPopups) {
			popup.draw(canvas, this);
		}
	}

	/**
	 * Size in pixels of a marker that has no drawable or no intrinsic size.
	 */
	int defaultMarkerSize() {
		return Math.max(8, (int) (16 * getResources().getDisplayMetrics().density + 0.5f));
	}
}
