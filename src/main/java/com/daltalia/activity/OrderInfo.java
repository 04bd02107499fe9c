/*
 * Android screen where the user builds a ride order: start time, start and destination places, a
 * spoken detail memo for the start, and waypoints. Locations live in the shared mObj.Locate and
 * are re-read on every onResume. When both ends are located, a Baidu route search reports the
 * distance to mFindHandler, which sends a cost request; the reply arrives through onReceive.
 * Pressing the select view copies the screen's values and the current riders into mObj.Order and
 * opens OrderRequest.
 */
package com.daltalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKRoute;
import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.manager.BaiduGeocoderManager;
import com.daltalia.object.DataLocate.Mode;
import com.daltalia.object.ItemLocate;
import com.daltalia.object.ItemOrder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OrderInfo extends BaseActivity implements IHttpListener, OnClickListener {

	/**
	 * Start and destination are filled by SetLocate on each resume, so the click handlers that
	 * read them run after they are set.
	 */
	ItemLocate mLocateS, mLocateD;
	TextView mTvRName, mTvSTime, mTvSMemo, mTvDMemo, mTvDistance, mTvCost, mTvMemos, mTvWayPoint, mTvSmemoDetail;
	/**
	 * Metres and cost stay 0 until a route and a cost reply arrive; onSetOrderInfo stores whatever
	 * values are current. mMode is only passed on to OrderRequest.
	 */
	int mMeter = 0, mCost = 0, mMode;
	private static final int REQUEST_CODE_SPEECH = 1;
	private static final int REQUEST_CODE_DATETIME = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_order_info);

		initView();
		InitData();
	}

	private void initView() {
		mMode = getIntent().getIntExtra("MODE", 0);

		((TextView) findViewById(R.id.tv_title)).setText(R.string.order_info);

		findViewById(R.id.titlebar_panel_left).setOnClickListener(this);
		findViewById(R.id.titlebar_panel_right).setVisibility(View.INVISIBLE);

		mTvRName = (TextView) findViewById(R.id.tv_rname);
		mTvDistance = (TextView) findViewById(R.id.tv_distance);
		mTvSTime = (TextView) findViewById(R.id.tv_stime);
		mTvSMemo = (TextView) findViewById(R.id.tv_smemo);
		mTvSmemoDetail = (TextView) findViewById(R.id.tv_smemo_detail);
		mTvDMemo = (TextView) findViewById(R.id.tv_dmemo);
		mTvCost = (TextView) findViewById(R.id.tv_cost);
		mTvMemos = (TextView) findViewById(R.id.tv_memos);
		mTvMemos.setOnClickListener(this);
		mTvWayPoint = (TextView) findViewById(R.id.tv_waypoint);

		findViewById(R.id.lly_stime).setOnClickListener(this);
		findViewById(R.id.lly_smemo).setOnClickListener(this);
		findViewById(R.id.lly_smemo_detail).setOnClickListener(this);
		findViewById(R.id.lly_dmemo).setOnClickListener(this);
		findViewById(R.id.lly_waypoint).setOnClickListener(this);

		findViewById(R.id.lv_select).setOnClickListener(this);
	}

	private void InitData() {
		// Start time defaults to now with minute precision, e.g. "2024-05-01 09:30".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date today = new Date();

		mTvSTime.setText(sdf.format(today));
		// RiderDetail puts the chosen rider into the selection before opening this screen.
		mTvRName.setText(mObj.Rider.getSelectedList().firstElement().Name);
	}

	/**
	 * Runs on every resume, so coming back from the map screens refreshes both memos and
	 * recomputes distance and cost.
	 */
	private void SetLocate() {
		mLocateS = mObj.Locate.getLocate(Mode.Start);
		mLocateD = mObj.Locate.getLocate(Mode.Dest);

		mTvSMemo.setText(mLocateS.getText());
		mTvDMemo.setText(mLocateD.getText());

		// Distance is only requested when both ends have a position; otherwise the distance and
		// cost views keep their old text.
		if (mLocateS.isLocate() && mLocateD.isLocate())
			getDistance();
	}

	private void getDistance() {
		String sMemo = mLocateS.getText(), dMemo = mLocateD.getText();
		String sCity = "", sAddress = "", dCity = "", dAddress = "";

		// Split each address into the city part (up to "市") and the remainder
		int sdivide = sMemo.indexOf("市");
		// The city keeps the "市" character, and the address also starts at it: "北京市海淀区" gives
		// index 2, city "北京市" and address "市海淀区". If "市" is absent, or is the very first
		// character, the city is empty and the whole memo is the address.
		sCity = (sdivide > 0) ? sMemo.substring(0, sdivide + 1) : "";
		sAddress = (sdivide > 0) ? sMemo.substring(sdivide, sMemo.length())
				: sMemo;

		int ddivide = dMemo.indexOf("市");
		dCity = (ddivide > 0) ? dMemo.substring(0, ddivide + 1) : "";
		dAddress = (ddivide > 0) ? dMemo.substring(ddivide, dMemo.length()) : dMemo;

		MKPlanNode sNode = new MKPlanNode();
		sNode.name = sAddress;
		sNode.pt = mObj.Locate.getLocate(Mode.Start).getGeoPoint();

		MKPlanNode dNode = new MKPlanNode();
		dNode.name = dAddress;
		dNode.pt = mObj.Locate.getLocate(Mode.Dest).getGeoPoint();

		// The find flag is raised before the search and cleared in mFindHandler whatever the
		// result.
		mApp.setBaiduFind(true);
		new BaiduGeocoderManager(mFindHandler, this, sCity, sNode, dCity, dNode);
	}

	Handler mFindHandler = new Handler() {
		public void handleMessage(Message msg) {
			mApp.setBaiduFind(false);
			// what == 1 carries an MKRoute; any other result only clears the flag and leaves
			// distance and cost unchanged.
			if (msg.what == 1) {
				MKRoute r = (MKRoute) msg.obj;

				// Route distance is in metres, e.g. 12340 becomes "12.34km".
				String dis = String.format("%.2fkm", r.getDistance() / 1000f);

				mTvDistance.setText(dis);

				sendGetCost(r.getDistance());
			}
		}
	};
	
	private void sendGetCost(int meter) {
		mMeter = meter;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date today = new Date();
		
		// The progress shown here is hidden in onRecvGetCost or in the EXCEPTION branch of
		// onReceive.
		showProgress();
		// The request sends an empty loc_cd, the current time with seconds, the route metres and
		// the company id.
		mHttp.send(Procedure.CO_GETCOST, "loc_cd=", "nowtime="+sdf.format(today), "distance="+mMeter, "coid="+mObj.Login.COID);
	}
	
	@Override
	protected void onResume() {
		// Registers this screen for HTTP replies on each resume, before SetLocate can start a cost
		// request.
		mApp.setHttpListener(this);
		SetLocate();
		SetWayPointCnt();
		super.onResume();
	}

	void SetWayPointCnt() {
		mTvWayPoint.setText(String.format(
				getString(R.string.waypoint_now_cnt),
				mObj.Locate.getWayPointCnt()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lv_select:
			onStartOrderRequest();
			break;
		case R.id.lly_smemo:
			onStartMap(Mode.Start);
			break;
		case R.id.lly_stime:
			onShowDateTimePicker();	
			break;	
		case R.id.lly_smemo_detail:
			showSpeech();
			break;
		case R.id.lly_dmemo:
			onStartMap(Mode.Dest);
			break;
		case R.id.lly_waypoint:
			onStartMapRoute();
			break;
		case R.id.titlebar_panel_left:
			onPrevActivity();
			break;
		default:
			break;
		}
	}

	private void onStartOrderRequest() {
		onSetOrderInfo();

		Intent i = new Intent(this, OrderRequest.class);
		i.putExtra("MODE", mMode);
		startActivity(i);
	}

	private void onSetOrderInfo() {
		// Fills the shared order in place for OrderRequest to read; time and detail come from the
		// views, places from the located items.
		ItemOrder item = mObj.Order.getOrder();

		String STime = mTvSTime.getText().toString();
		item.setSTime(STime);
		
		item.setSMemo(mLocateS.getText());
		
		String SMemoDetail = mTvSmemoDetail.getText().toString();
		item.setSMemoDetail(SMemoDetail);
		
		item.setDMemo(mLocateD.getText());

		item.setSLocate(mLocateS);
		item.setDLocate(mLocateD);

		item.setOrderCount(mObj.Rider.getRidersCount());
		item.setRiders(mObj.Rider.getRidersID());
		item.setMeter(mMeter);
		item.setCost(mCost);
	}

	public void onStartMap(Mode mode) {
		// The start point and the destination are picked on different screens; both receive the
		// mode as MODE_KEY.
		Class<?> c = mode == Mode.Start ? Locate.class : LocateDMemo.class;

		Intent i = new Intent(this, c);
		i.putExtra("MODE_KEY", mode);
		startActivity(i);
		
	}

	public void onStartMapRoute() {
		// The route screen needs both ends located; otherwise only a hint toast is shown.
		if (mObj.Locate.getLocate(Mode.Start).isLocate()
				&& mObj.Locate.getLocate(Mode.Dest).isLocate()) {
			Intent i = new Intent(this, Route.class);
			startActivity(i);
		} else {
			Toast.makeText(this, getString(R.string.order_info_waypoint_hint), Toast.LENGTH_SHORT).show();
		}
	}

	private void showSpeech () {
	    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "cmn-Hans-CN");
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "cmn-Hans-CN");
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.locate_speech_search2));
	    // Only the top recognition result is asked for, and it becomes the start detail memo in
	    // onActivityResult.
	    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
	    startActivityForResult(intent, REQUEST_CODE_SPEECH);	    	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or recognizer returns here without calling super and leaves the views
		// unchanged.
		if (resultCode == RESULT_CANCELED) return;
		
		String setTime;
		
	    switch (requestCode) {
	    case REQUEST_CODE_SPEECH:
			ArrayList<String> results = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (results != null && results.size() > 0)
				onSearchSpeech(results.get(0));
			else
				mApp.showToast(this, R.string.locate_speech_failure);
	    	break;
	    case REQUEST_CODE_DATETIME:
	    	// The date-time dialog returns the chosen text under the same SETTIME key it was given
	    	// in onShowDateTimePicker.
	    	setTime = data.getStringExtra("SETTIME");	    	
	    	onSetSTime(setTime);
	    	break;
	    }
	    
		super.onActivityResult(requestCode, resultCode, data);		
	}	
	
	private void onSearchSpeech(String speech) {
		mTvSmemoDetail.setText(speech);
	}
	
	@Override
	public void onReceive(Message msg, Procedure proc) {
		// Only the cost reply and errors are handled; other procedures are ignored.
		switch (proc) {
		case CO_GETCOST:
			onRecvGetCost(msg);
			break;
		case EXCEPTION:
			hideProgress();
			mApp.showException(this, (String) msg.obj);
			break;
		}
	}
	
	private void onRecvGetCost(Message msg) {
		hideProgress();
		// The cost arrives as an integer in arg1 and is kept for onSetOrderInfo.
		mCost = msg.arg1;
		mTvCost.setText(msg.arg1+"원");
	}

	private void onShowDateTimePicker() {
		Intent i = new Intent(this, DialogDateTime.class);
		String sTime = mTvSTime.getText().toString();
		i.putExtra("SETTIME", sTime);
		startActivityForResult(i, REQUEST_CODE_DATETIME);
	}
	
	private void onSetSTime(String sTime) {
		mTvSTime.setText(sTime);
	}
	
	@Override
	public void onBackPressed() {
		onPrevActivity();
	}

}
