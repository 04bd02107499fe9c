/*
 * Keeps the riders received from the server and the subset the user has picked. setList rebuilds
 * the list from JSON and derives each rider's map position. Markers are attached later through
 * setMarker, after which find maps a marker back to its rider. setSelected toggles a rider in and
 * out of the selection and keeps its Selected flag in step, and getRidersID turns the selection
 * into a '$'-separated id string.
 */
package com.daltalia.object;

import com.daltalia.http.JsonManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataRider {
	public final static String RIDER_KEY = "RIDER_KEY";

	public class ItemRider {

		public boolean Selected = false;

		public int RiderId = 0;
		public int Busy = 0;
		public int Star = 0;
		public int State = 0;
		public int XPos = 0;
		public int YPos = 0;
		public int ArriveMin = 0;
		public int TotalCnt = 0;

		public String KindOfCar = "";
		public String StateType = "";
		public String Name = "";
		public String Comment = "";
		public String Career = "";
		public String Image = "";
		public String Company = "";
		public String Distance = "";
		public String Arrive = "";
		public String FromAddr = "";
		public String RAdd = "";
		public String RRicence = "";

		LatLng latlng;

		Marker marker;

		public String getRiderid() {
			return String.valueOf(RiderId);
		}

		/**
		 * XPos and YPos are integer micro-degree offsets, e.g. YPos 500000 and XPos 1000000 give
		 * latitude 33.5 and longitude 126.0. This must run after the fields are copied, as setList
		 * does.
		 */
		public void setLatLng() {
			this.latlng = new LatLng((YPos / 1E6) + 33, (XPos / 1E6) + 125);
		}

		public LatLng getLatLng() {
			return latlng;
		}

		public void setMarker(Marker marker) {
			this.marker = marker;
		}

		public Marker getMarker() {
			return this.marker;
		}

		public boolean isSelected() {
			return Selected;
		}
		public String getRicence(){
			return RRicence;
		}
	}

	/**
	 * selectedRider keeps riders in the order they were picked and holds the same objects that are
	 * in list.
	 */
	Vector<ItemRider> list = new Vector<ItemRider>();
	Vector<ItemRider> selectedRider = new Vector<ItemRider>();

	public Vector<ItemRider> getList() {
		return list;
	}

	/**
	 * Discards the previous riders and selection, clearing their flags, before adding the new
	 * ones.
	 */
	public void setList(JSONArray arrData) throws JSONException {
		clearAll();
		for (int i = 0; i < arrData.length(); i++) {
			JSONObject data = (JSONObject) arrData.get(i);
			ItemRider item = new ItemRider();
			JsonManager.copy(data, item);
			item.setLatLng();
			list.add(item);
		}
	}

	/**
	 * Compares each rider's marker with equals, so every rider needs a marker set first; a null
	 * marker throws NullPointerException. Returns null when no rider matches.
	 */
	public ItemRider find(Marker marker) {
		Iterator<ItemRider> iterator = list.iterator();
		while (iterator.hasNext()) {
			ItemRider item = iterator.next();
			if (item.getMarker().equals(marker))
				return item;
		}
		return null;
	}

	/**
	 * The flag is flipped after the vector changes: a selected rider is removed and unflagged, and
	 * an unselected one is added and flagged.
	 */
	public void setSelected(ItemRider item) {
		if (!item.isSelected()) {
			setAddRider(item);
		} else {
			selectedRider.remove(item);
		}
		item.Selected = !item.isSelected();
	}

	/**
	 * Adds without setting Selected and without checking for duplicates.
	 */
	public void setAddRider(ItemRider item) {
		selectedRider.add(item);
	}

	public ItemRider getRider(int RiderID) {
		for (ItemRider item : list) {
			if (item.RiderId == RiderID)
				return item;
		}
		return null;
	}
	public Vector<ItemRider> getSelectedList() {
		return selectedRider;
	}
	/**
	 * Resets flags before emptying the selection, as clearRiders does.
	 */
	public void clearAll() {
		clearSelected();
		this.list.clear();
		this.selectedRider.clear();
	}
	public void clearRiders(){
		clearSelected();
		selectedRider.clear();
	}
	/**
	 * Must run before the vector is emptied, because it reaches the flags only through
	 * selectedRider.
	 */
	private void clearSelected() {
		for (ItemRider item : selectedRider) {
			item.Selected = false;
		}
	}
	/**
	 * Each id is followed by '$', e.g. riders 7 and 12 give "7$12$"; an empty selection gives an
	 * empty string.
	 */
	public String getRidersID() {
		String riders="";
		for (ItemRider item : selectedRider) {
			riders += item.getRiderid() + "$";
		}
		return riders;
	}
	public int getSelectedCnt() {
		return selectedRider.size();
	}
	public int getRidersCount() {
		return selectedRider.size();
	}
}
