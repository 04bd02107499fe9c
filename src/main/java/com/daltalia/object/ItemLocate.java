/*
 * One location: display text, a micro-degree GeoPoint, a type code and a radius, starting at point
 * (0,0) with empty text.
 */
package com.daltalia.object;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class ItemLocate {

	String text = "";
	GeoPoint geoPoint = new GeoPoint(0, 0);
	int Type = 0;
	int Radius = 0;

	public ItemLocate() {
	}

	public void setType(int Type) {
		this.Type = Type;
	}

	public int getType() {
		return Type;
	}

	public void setRadius(int Radius) {
		this.Radius = Radius;
	}

	public int getRadius() {
		return Radius;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	public boolean isLocate() {
		// Counts as set only when the latitude is nonzero and the text is not empty.
		return geoPoint.getLatitudeE6() != 0 && text.length() > 0;
	}
	public int getMapLat(){
		return geoPoint.getLatitudeE6();
	}
	public int getMapLng(){
		return geoPoint.getLongitudeE6();
	}
	/**
	 * Subtracts 33 degrees, e.g. map latitude 37500000 gives 4500000; getServerLng does the same
	 * with 125.
	 */
	public int getServerLat(){
		return (int)((getMapLat()/1E+6 - 33)*1E+6);
	}
	public int getServerLng(){
		return (int)((getMapLng()/1E+6 - 125)*1E+6);
	}
	/**
	 * Splits on single spaces. With more than four parts, the first two are dropped and each
	 * remaining part gets a trailing space, so "a b c d e" becomes "c d e ". Four or fewer parts
	 * return the input unchanged.
	 */
	public static String formatText(String original) {
		String text = original;
		String[] datas = original.split(" ");		
		if (datas.length > 4) {
			text = "";
			for (int i = 2; i < datas.length; i++) {
				text += datas[i] + " ";
			}
		}
		return text;
	}
}
