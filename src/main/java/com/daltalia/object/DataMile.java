/*
 * Holds a list of ItemMile rows, each with a time string and two cost figures, filled from a JSON
 * array through JsonManager.copy.
 */
package com.daltalia.object;

import com.daltalia.http.JsonManager;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataMile {
	
	public class ItemMile {
		public String TIME="";
		public int COST=0;
		public int SUMCOST=0;
	}
	
	Vector<ItemMile> list = new Vector<ItemMile>();
	
	public Vector<ItemMile> getList(){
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
			ItemMile item = new ItemMile();
			JsonManager.copy(data, item);
			list.add(item);
		}
	}
}
