/*
 * One order: public fields for ids, state, positions, distance, cost, dates and memos, plus start
 * and destination ItemLocate objects supplied by the caller. The S and D coordinate getters derive
 * offset integer coordinates from those locates. getXPos and its sibling getters return the raw
 * position fields, which change only through direct writes to the public fields.
 */
package com.daltalia.object;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class ItemOrder {
	public int OrderId = 0;
	public int RiderId = 0;
	public int State = 0;
	public boolean RIDERREVIEW=false;
	
	public int OrderCount = 0;
	public int Score = 0;

	/**
	 * Raw integer positions for the start (xpos, ypos) and the destination (dxpos, dypos),
	 * returned as stored with no offset applied.
	 */
	public int xpos = 0;
	public int ypos = 0;
	public int dxpos = 0;
	public int dypos = 0;

	public int meter = 0;
	public int cost = 0;

	public String calldate = "";
	public String calltime = "";
	public String smemo = "";
	public String smemodetail = "";
	public String dmemo = "";
	public String rname = "";
	public String phone = "";
	public String riders = "";

	/**
	 * Both start as empty locates at point (0,0), so the coordinate getters work before any locate
	 * is set.
	 */
	ItemLocate SLocate = new ItemLocate();
	ItemLocate DLocate = new ItemLocate();

	GeoPoint SGeoPoint = new GeoPoint(0, 0);
	GeoPoint DGeoPoint = new GeoPoint(0, 0);

	public ItemOrder() {
	}

	public void setSDate(String SDate) {
		this.calldate = SDate;
	}

	public void setSTime(String STime) {
		this.calltime = STime;
	}

	public void setSMemo(String SMemo) {
		this.smemo = SMemo;
	}
	
	public void setSMemoDetail(String SMemoDetail) {
		this.smemodetail = SMemoDetail;
	}

	public void setDMemo(String DMemo) {
		this.dmemo = DMemo;
	}

	public void setRName(String RName) {
		this.rname = RName;
	}

	public void setOrderId(int OrderId) {
		this.OrderId = OrderId;
	}

	public void setRiderId(int RiderId) {
		this.RiderId = RiderId;
	}

	public void setOrderCount(int count) {
		this.OrderCount = count;
	}

	public void setMeter(int meter) {
		this.meter = meter;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	/**
	 * Keeps the caller's object, so later changes to it are seen by getSLat, getGpsType and
	 * getGpsAcc.
	 */
	public void setSLocate(ItemLocate SLocate) {
		this.SLocate = SLocate;
	}

	public void setDLocate(ItemLocate DLocate) {
		this.DLocate = DLocate;
	}
	public void setPhone(String Phone) {
		this.phone = Phone;
	}
	public void setRiders(String riders) {
		this.riders = riders;
	}

	public String getSDate() {
		return this.calldate;
	}

	public String getSTime() {
		return this.calltime;
	}

	public String getSMemo() {
		return this.smemo;
	}
	public String getSMemoDetail() {
		return this.smemodetail;
	}

	public String getDMemo() {
		return this.dmemo;
	}

	public String getRName() {
		return this.rname;
	}
	public String getPhone(){
		return this.phone;
	}

	public String getRiders(){
		return this.riders;
	}
	
	/**
	 * Returns the count as a string, unlike the int getters.
	 */
	public String getOrderCount() {
		return String.valueOf(this.OrderCount);
	}
	
	public int getScore(){
		return this.Score;
	}

	public int getMeter() {
		return this.meter;
	}

	public int getCost() {
		return this.cost;
	}

	/**
	 * Converts micro-degrees to degrees, subtracts 33, then scales back and truncates, e.g.
	 * 37500000 gives 4500000. getSLng and the destination getters do the same, with 125 for
	 * longitude.
	 */
	public int getSLat() {
		return (int) (((this.SLocate.getGeoPoint().getLatitudeE6() / 1E6) - 33) * 1E6);
	}

	public int getSLng() {
		return (int) (((this.SLocate.getGeoPoint().getLongitudeE6() / 1E6) - 125) * 1E6);
	}

	public int getDLat() {
		return (int) (((this.DLocate.getGeoPoint().getLatitudeE6() / 1E6) - 33) * 1E6);
	}

	public int getDLng() {
		return (int) (((this.DLocate.getGeoPoint().getLongitudeE6() / 1E6) - 125) * 1E6);
	}

	/**
	 * Type and accuracy come only from the start locate; the type is whatever code was stored
	 * there, such as a DataLocate.Type ordinal.
	 */
	public int getGpsType() {
		return this.SLocate.getType();
	}

	public int getGpsAcc() {
		return this.SLocate.getRadius();
	}

	public int getXPos() {
		return xpos;
	}

	public int getYPos() {
		return ypos;
	}

	public int getDXPos() {
		return dxpos;
	}

	public int getDYPos() {
		return dypos;
	}

	public int getOrderId() {
		return OrderId;
	}

	public int getRiderId() {
		return RiderId;
	}

	public int getState() {
		return State;
	}
	public boolean isReview(){
		return RIDERREVIEW;
	}
}
