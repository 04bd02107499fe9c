// Stand-in for the Baidu Map SDK 2.x Overlay: the element type of MapView.getOverlays(). Each
// stand-in overlay draws itself plainly on the MapView's canvas.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class Overlay {

	Overlay() {
	}

	abstract void draw(Canvas canvas, MapView mapView);

	/**
	 * Screen bounds of a marker at point p: centred on p, or standing on p with its bottom centre
	 * when bottomAnchored. A missing marker or one without a size counts as a small square.
	 */
	static Rect markerBounds(Drawable marker, Point p, boolean bottomAnchored, MapView mapView) {
		int w = (marker == null) ? -1 : marker.getIntrinsicWidth();
		int h = (marker == null) ? -1 : marker.getIntrinsicHeight();
		if (w <= 0 || h <= 0) {
			w = h = mapView.defaultMarkerSize();
		}
		int top = bottomAnchored ? p.y - h : p.y - h / 2;
		return new Rect(p.x - w / 2, top, p.x - w / 2 + w, top + h);
	}

	/**
	 * Draws the marker in the given bounds, or a plain dot when there is none.
	 */
	static void drawMarker(Canvas canvas, Drawable marker, Rect bounds, MapView mapView) {
		if (marker != null) {
			marker.setBounds(bounds);
			marker.draw(canvas);
		} else {
			canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, mapView.mMarkerPaint);
		}
	}
}
