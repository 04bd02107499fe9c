/*
 * Turns the raw reply to a server procedure into one Android Message and hands it to AppManager.
 * The two Google procedures pass the raw text straight to ObjectManager. Every other reply is
 * first parsed into a row array by JsonManager. List replies are stored in ObjectManager's model
 * objects, and scalar replies are copied into the message's arg1, arg2 and obj. Any exception
 * turns the message into an EXCEPTION message carrying the raw text.
 */
package com.daltalia.http;

import android.os.Message;

import com.daltalia.manager.AppManager;
import com.daltalia.manager.ObjectManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveManager {

	private static ReceiveManager instance;

	AppManager mApp;
	ObjectManager mObj;

	/**
	 * Created lazily on first call, and init runs before the instance is returned, so mApp and
	 * mObj are set for every later recv.
	 */
	public static ReceiveManager getInstance() {
		if (instance == null) {
			instance = new ReceiveManager();
			instance.init();
		}
		return instance;
	}

	private void init() {
		mApp = AppManager.getInstance();
		mObj = ObjectManager.getInstance();
	}

	/**
	 * msg.what starts as proc's ordinal, so handlers only fill arg1, arg2 and obj. A procedure
	 * with no case still reaches AppManager, with those fields left at their defaults. Because
	 * parsing and handlers share one catch, each call sends exactly one message.
	 */
	public void recv(Procedure proc, String value) {
		Message msg = new Message();
		msg.what = proc.ordinal();
		try {		
			if (proc == Procedure.APP_GOOGLE_LIST) {
				onGoogleList(value, msg);
			} else if (proc == Procedure.APP_GOOGLE_DETAIL) {
				onGoogleDetail(value, msg);			
			} else {
				JSONArray array = JsonManager.get(value);
				switch (proc) {
				case APP_GETVERSION1: onGetVersion(array, msg); break;
				case APP_MOBILE_LOGIN9: onMobileLogin(array, msg); break;
				case APP_AUTH_NUMBER1: onAuthNumber(array, msg); break;
				case APP_AUTH_REQUEST1: onAuthRequest(array, msg); break;
				case APP_RIDER_LIST4: onRiderList(array, msg); break;
				case APP_RIDER_REVIEW2: onRiderAppral(array, msg); break;
				case APP_ORDER_LIST3: onOrderList(array, msg); break;
				case APP_ORDER_LIST_DEL1: onOrderListDel(array, msg); break;
				case APP_ORDER_INSERT3: onOrderInsert(array, msg); break;
				case APP_REVIEW_INSERT1: onReviewInsert(array, msg); break;
				case APP_TELEPHONY_CALL: onTelephonyCall(array, msg); break;
				case APP_ORDER_RIDERPOS1: onOrderRiderPos(array, msg); break;
				case CO_GETCOST: onGetCost(array, msg); break;
				case APP_MILE_LIST: onMileList(array, msg); break;
				case APP_MILE_GET1: onMileGet(array, msg); break;
				case APP_CUSTOMER_GET2: onCustomerGet(array, msg); break;
				case APP_CUSTOMER_SET: onCustomerSet(array, msg); break;
				case APP_SHARE_GET_TEXT: onShareGetText(array, msg); break;
				default: break;
				}
			}
		} catch (Exception e) {
			// The failing procedure's identity is replaced by EXCEPTION, and obj holds the
			// unparsed reply text.
			msg.what = Procedure.EXCEPTION.ordinal();
			msg.obj = value;
		}
		sendMessage(msg);

	}

	private void onOrderList(JSONArray array, Message msg) throws JSONException {
		mObj.Order.setList(array);
	}

	private void onMileList(JSONArray array, Message msg) throws JSONException {
		mObj.Mile.setList(array);
	}

	/**
	 * Each row overwrites arg1 and obj, so with several rows the last one wins, and an empty array
	 * leaves arg1 at 0 and obj null. The other RET/MSG handlers below behave the same way.
	 */
	private void onReviewInsert(JSONArray array, Message msg) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject jObj = array.getJSONObject(i);
			msg.arg1 = jObj.getInt("RET");
			msg.obj = jObj.getString("MSG");
		}
	}

	private void onRiderList(JSONArray array, Message msg) throws JSONException {
		mObj.Rider.setList(array);
	}

	private void onRiderAppral(JSONArray array, Message msg) throws JSONException {
		mObj.Appral.setList(array);
	}

	private void onGoogleDetail(String value, Message msg) throws JSONException {
		// arg1 is 1 when setDetail returns true and 0 otherwise.
		msg.arg1 = mObj.Google.setDetail(value) ? 1 : 0;
	}

	private void onGoogleList(String value, Message msg) throws JSONException {
		mObj.Google.setList(value);
	}

	/**
	 * Every row is copied into the same Login object, so a later row overwrites fields set by an
	 * earlier one.
	 */
	private void onMobileLogin(JSONArray array, Message msg) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject jObj = array.getJSONObject(i);
			JsonManager.copy(jObj, mObj.Login);
		}
	}

	private void onShareGetText(JSONArray array, Message msg) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject jObj = array.getJSONObject(i);
			JsonManager.copy(jObj, mObj.Share);
		}
	}
	
	private void onCustomerGet(JSONArray array, Message msg) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject jObj = array.getJSONObject(i);
			JsonManager.copy(jObj, mObj.Login);
		}
	}
	
	private void onCustomerSet(JSONArray array, Message msg) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject jObj = array.getJSONObject(i);
			msg.arg1 = jObj.getInt("RET");
			msg.obj = jObj.getString("MSG");
		}
	}
	
	/**
	 * obj becomes a two-element array, title then message, and the receiver must index it in that
	 * order.
	 */
	private void onAuthNumber(JSONArray array, Message msg) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject jObj = array.getJSONObject(i);
			msg.arg1 = jObj.getInt("result");
			msg.obj = new String[] { jObj.getString("title"), jObj.getString("message") };
		}
	}

	private void onAuthRequest(JSONArray array, Message msg) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject jObj = array.getJSONObject(i);
			// Unlike onAuthNumber, result is read as a string and placed third in obj, and arg1 is
			// left untouched.
			msg.obj = new String[] { jObj.getString("title"), jObj.getString("message"), jObj.getString("result") };
		}
	}

	/**
	 * getInt throws if VERSION or FORCE is missing or not numeric, which sends the whole reply
	 * down the EXCEPTION path.
	 */
	private void onGetVersion(JSONArray array, Message msg) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject jObj = array.getJSONObject(i);
			msg.arg1 = jObj.getInt("VERSION");
			msg.arg2 = jObj.getInt("FORCE");
		}
	}

	private void onOrderRiderPos(JSONArray array, Message msg) throws JSONException {
		mObj.Order.setPos(array);
	}

	private void onOrderInsert(JSONArray array, Message msg) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject jObj = array.getJSONObject(i);
			msg.arg1 = jObj.getInt("RET");
			msg.obj = jObj.getString("MSG");
		}
	}

	private void onTelephonyCall(JSONArray array, Message msg) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject jObj = array.getJSONObject(i);
			msg.arg1 = jObj.getInt("RET");
			msg.obj = jObj.getString("MSG");
		}
	}

	private void onGetCost(JSONArray array, Message msg) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject jObj = array.getJSONObject(i);
			msg.arg1 = jObj.getInt("COST");
			msg.arg2 = jObj.getInt("COSTID");
		}
	}

	private void onMileGet(JSONArray array, Message msg) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject jObj = array.getJSONObject(i);
			msg.arg1 = jObj.getInt("MILE");
		}
	}

	private void onOrderListDel(JSONArray array, Message msg) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject jObj = array.getJSONObject(i);
			msg.arg1 = jObj.getInt("RET");
			msg.obj = jObj.getString("MSG");
		}
	}

	/**
	 * msg.what is mapped back to the enum by ordinal, which holds because every value recv sets
	 * comes from a Procedure ordinal.
	 */
	private void sendMessage(Message msg) {
		mApp.onReceive(msg, Procedure.values()[msg.what]);
	}

}
