// Stand-in for the Baidu Map SDK 2.x ItemizedOverlay: a list of markers standing on their points.
// MapView calls onTap(index) when a tap lands on an item's marker.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final MapView mMapView;
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		mDefaultMarker = defaultMarker;
		mMapView = mapView;
	}

	public void addItem(Item item) {
		mItems.add(item);
		refresh();
	}

	public void removeItem(Item item) {
		mItems.remove(item);
		refresh();
	}

	public void removeAll() {
		mItems.clear();
		refresh();
	}

	/**
	 * Items are drawn from their current state, so this only redraws.
	 */
	public void updateItem(Item item) {
		refresh();
	}

	public Item getItem(int index) {
		return mItems.get(index);
	}

	public int size() {
		return mItems.size();
	}

	/**
	 * Called by the MapView when item index is tapped; true means the tap was used.
	 */
	public boolean onTap(int index) {
		return false;
	}

	private void refresh() {
		if (mMapView != null) mMapView.invalidate();
	}

	private Drawable markerOf(Item item) {
		return (item.mMarker != null) ? item.mMarker : mDefaultMarker;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		Point p = new Point();
		for (Item item : mItems) {
			if (item.getPoint() == null) continue;
			mapView.getProjection().toPixels(item.getPoint(), p);
			Drawable marker = markerOf(item);
			drawMarker(canvas, marker, markerBounds(marker, p, true, mapView), mapView);
		}
	}

	/**
	 * Index of the topmost item whose marker contains (x, y), or -1.
	 */
	int hitIndex(MapView mapView, int x, int y) {
		Point p = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Item item = mItems.get(i);
			if (item.getPoint() == null) continue;
			mapView.getProjection().toPixels(item.getPoint(), p);
			Rect bounds = markerBounds(markerOf(item), p, true, mapView);
			if (bounds.contains(x, y)) return i;
		}
		return -1;
	}
}
