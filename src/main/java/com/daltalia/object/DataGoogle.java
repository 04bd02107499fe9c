/*
 * Parses a JSON place-prediction reply into a list of description/reference pairs plus a parallel
 * array of descriptions, and parses a place-detail reply into one ItemLocate holding the formatted
 * address and a GeoPoint. setList must run before getList or getItem return data; until then
 * getList returns null. setDetail fills the same locate object that getLocate returns, so callers
 * read it after a true result.
 */
package com.daltalia.object;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataGoogle {
	private static final String PREDICTION = "predictions";
	private static final String DESCRIPTION = "description";
	private static final String REFERENCE = "reference";

	/**
	 * Setters ignore null, so description and reference are never null and default to an empty
	 * string.
	 */
	public class ItemGoogle {
		String description = "";
		String reference = "";

		public void setDescription(String description) {
			if (description != null) {
				this.description = description;
			}
		}

		public void setReference(String reference) {
			if (reference != null) {
				this.reference = reference;
			}
		}

		public String getReference() {
			return reference;
		}
	}

	Vector<ItemGoogle> list = new Vector<ItemGoogle>();
	ItemLocate locate = new ItemLocate();
	String[] datas = null;

	public void setList(String MSG) throws JSONException {
		// Clearing first means each call replaces the previous predictions rather than appending
		// to them.
		list.clear();
		JSONObject objData = new JSONObject(MSG);
		JSONArray arrData = new JSONArray(objData.getString(PREDICTION));

		for (int i = 0; i < arrData.length(); i++) {
			JSONObject data = (JSONObject) arrData.get(i);
			ItemGoogle item = new ItemGoogle();
			item.setDescription(data.getString(DESCRIPTION));
			item.setReference(data.getString(REFERENCE));
			list.add(item);
		}
		// datas is rebuilt in the same order as list, so index i of getList matches getItem(i).
		datas = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			datas[i] = list.get(i).description;
		}
	}

	public ItemGoogle getItem(int location) {
		return this.list.get(location);
	}

	public String[] getList() {
		return this.datas;
	}

	/**
	 * Walks result, then geometry, then location, building each nested object from its string
	 * form. A JSONException from a missing key propagates to the caller, while an exception thrown
	 * by setLocate makes the method return false.
	 */
	public boolean setDetail(String MSG) throws JSONException {
		JSONObject objDetail = new JSONObject(MSG);
		if (objDetail != null) {
			String resultdata = objDetail.getString("result");
			if (resultdata != null) {
				JSONObject objResult = new JSONObject(resultdata);
				if (objResult != null) {
					String result = objResult.getString("formatted_address");
					String sub = objResult.getString("geometry");
					if (sub != null) {
						JSONObject objSub = new JSONObject(sub);
						if (objSub != null) {
							String sub2 = objSub.getString("location");
							if (sub2 != null) {
								JSONObject objSub2 = new JSONObject(sub2);
								if (objSub2 != null) {
									double lat = objSub2.getDouble("lat");
									double lng = objSub2.getDouble("lng");
									if (result != null) {
										try {
											setLocate(result, lat, lng);
											return true;
										} catch (Exception e) {
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	public void setLocate(String text, double lat, double lng) {
		this.locate.setText(text);
		// Degrees are scaled to integer micro-degrees and truncated toward zero, e.g. 37.5 becomes
		// 37500000.
		this.locate.setGeoPoint(new GeoPoint((int) (lat * 1E6),
				(int) (lng * 1E6)));
	}

	public ItemLocate getLocate() {
		return this.locate;
	}
}
