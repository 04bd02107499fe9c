/*
 * Holds a list of ItemReview rows, each with two strings and a star count, filled from a JSON
 * array through JsonManager.copy.
 */
package com.daltalia.object;

import com.daltalia.http.JsonManager;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataReview {
	
	public class ItemReview {
		public String CHP="";
		public String WDATE="";
		public int STAR=0;
	}
	
	Vector<ItemReview> list = new Vector<ItemReview>();

	public Vector<ItemReview> getList() {
		return list;
	}

	/**
	 * Replaces the whole list; each array element must be a JSON object, or the cast throws
	 * ClassCastException.
	 */
	public void setList(JSONArray arrData) throws JSONException {
		list.clear();
		for (int i = 0; i < arrData.length(); i++) {
			JSONObject data = (JSONObject) arrData.get(i);
			ItemReview item = new ItemReview();
			JsonManager.copy(data, item);
			list.add(item);
		}
	}
}
