/*
 * Holds the current order, an order chosen for deletion, a rider position record and a list of
 * orders; JSON arrays are copied into them through JsonManager.copy.
 */
package com.daltalia.object;

import com.daltalia.http.JsonManager;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataOrder {
	ItemOrder order = new ItemOrder();
	ItemOrder orderDel = new ItemOrder();
	ItemOrderPos orderPos = new ItemOrderPos();

	Vector<ItemOrder> list = new Vector<ItemOrder>();

	public ItemOrder getOrder() {
		return order;
	}

	public ItemOrderPos getOrderPos() {
		return orderPos;
	}

	public void setList(JSONArray arrData) throws JSONException {
		list.clear();
		for (int i = 0; i < arrData.length(); i++) {
			JSONObject data = (JSONObject) arrData.get(i);
			ItemOrder item = new ItemOrder();
			JsonManager.copy(data, item);
			list.add(item);
		}
	}

	public Vector<ItemOrder> getList() {
		return list;
	}

	/**
	 * Stores the reference, not a copy, so later changes to item show up here.
	 */
	public void setOrderDel(ItemOrder item) {
		this.orderDel = item;
	}

	public ItemOrder getOrderDel() {
		return orderDel;
	}

	/**
	 * Unlike setList, nothing is reset. Every element is copied into the same orderPos, so fields
	 * in later elements overwrite earlier ones, and an empty array leaves it unchanged.
	 */
	public void setPos(JSONArray arrData) throws JSONException {
		for (int i = 0; i < arrData.length(); i++) {
			JSONObject data = (JSONObject) arrData.get(i);
			JsonManager.copy(data, orderPos);
		}
	}
}
