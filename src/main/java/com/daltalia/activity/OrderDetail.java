/*
 * Collects the details of a call order, shows the distance and server-computed fare, and submits
 * the order. Addresses, waypoints and selected riders live in the shared mObj model, which
 * onResume re-reads after the picker activities return. Once both ends have a location, a Baidu
 * route search runs and posts its result to mFindHandler. Its route distance is then sent to the
 * server, which returns the fare. The fare, mileage and order replies all arrive through
 * onReceive. After a successful order, a delayed handler opens TabMain and starts PushManager.
 */
package com.daltalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKRoute;
import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.manager.BaiduGeocoderManager;
import com.daltalia.object.DataLocate;
import com.daltalia.object.ItemLocate;
import com.daltalia.push.PushManager;
import com.daltalia.tab.TabMain;
import com.daltalia.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OrderDetail extends BaseActivity implements IHttpListener, View.OnClickListener
{
	/**
	 * Values for the "MODE" intent extra. In rider mode the call count comes from the selected
	 * riders and cannot be changed by hand.
	 */
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_RIDER = 1;
	/**
	 * Request codes that onActivityResult uses to tell apart the speech, date-time and mileage
	 * results.
	 */
	private static final int REQUEST_CODE_SPEECH = 1;
	private static final int REQUEST_CODE_DATETIME = 2;
	private static final int REQUEST_CODE_USEMILE = 3;
	
	TextView 			mTvSTime;					//출발시간
	ImageView 			mIvPaytype1,
						mIvPaytype2;				//지불방식
	TextView 			mTvCallCount, 				//기사수
						mTvSMemo, 					//출발주소
						mTvSMemoDetail, 			//출발주소 상세
						mTvDMemo, 					//도착주소
						mTvWayPoint, 				//경유지
						mTvCost, 					//미터기금액
						mTvDistance, 				//거리
						mTvMile; 					//마일리지
	LinearLayout 		mLlySTime, 					//예약요금 출발시간
						mLlyPayType, 				//事後充電
						mLlyMile; 					//마일리지
	
	/**
	 * Start and destination items. SetLocate refreshes them from mObj.Locate on every resume, and
	 * onOrderRequest reads them.
	 */
	ItemLocate 			mLocateS, mLocateD;
	
	int 				mMode;	
	/**
	 * Starts at 1 and never drops below 1. In rider mode getData sets it to the selected riders
	 * count.
	 */
	int 				mCallCount = 1;				//호출기기사수
	/**
	 * Set only by sendGetCost from the route distance, so it stays 0 when no route was found, and
	 * the order then sends distance=0.
	 */
	int 				mMeter = 0;					//미터기거리
	int 				mCost = 0;					//미터기요금
	int 				mMile = 0;					//가지고있는 사용가능한 마일리지액
	/**
	 * Stays 0 unless the mileage dialog returns an amount.
	 */
	int 				mUseMile = 0;				//사용할 마일리지액
	int 				mPayType = 0;				//결재방식
													//0:선납, 1:후납
	
	Handler mFindHandler = new Handler()
	{
		// The find flag is cleared for every reply. Only what==1 carries an MKRoute, so a failed
		// search leaves the distance and fare text unchanged.
		@Override
		public void handleMessage(Message msg)
		{
			mApp.setBaiduFind(false);
			if(msg.what == 1)	//정상응답
			{
				MKRoute route = (MKRoute) msg.obj;
				// Meters to kilometers with two decimals: 12500 becomes "12.50km".
				String dis = String.format("%.2fkm", route.getDistance() / 1000.0f);
				mTvDistance.setText(dis);	//Baidu거리응답
				// The fare request chains directly on the route result; its reply lands in
				// onRecvGetCost.
				sendGetCost(route.getDistance());
			}
		}
	};
	
	/**
	 * 주문결과처리를 위해 핸들러를 작성한다.
	 */
	public Handler m_hOrder = new Handler()
	{    	
		// Posted 3.5 seconds after a successful order, so the success toast and order progress can
		// show before leaving.
		@Override
		public void handleMessage(Message msg)
		{
			hideProgressOrder();
		    switchTab();    	
		}    	
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// initView must run before InitData, which writes into mTvSTime and mTvCallCount. getData
		// touches no views.
		setContentView(R.layout.activity_order_detail);

        // 데이터를 얻는다
        getData();

        // 뷰를 초기화 한다
        initView();

        // 데이터를 초기화한다
        InitData();
    }

    /** 
     * @brief	전화예약을 위한 건수를 설정하는 메시지를 얻는다.
     *			출발지, 도착지주소를 얻는다. 다만 요청은 액티비티가 재개되였을 때 수행한다.
     */
	private void getData()
	{
		// Defaults to MODE_DEFAULT when the starter passed no "MODE" extra.
		mMode = getIntent().getIntExtra("MODE", MODE_DEFAULT);
		if (mMode == MODE_RIDER)
		{
			// 설정된 기사에게 한건씩 호출을 하므로 선택된 기사의 숫자
			mCallCount = mObj.Rider.getRidersCount();
		}
		// Sent at creation. Until the reply arrives, mMile is 0, so tapping the mileage row shows
		// the no-mileage hint.
		sendMileGet();
	}
	
	/** 
	 * @brief			뷰를 초기화 한다.			
	 */
	private void initView() 
	{
		((TextView)findViewById(R.id.tv_title)).setText(R.string.order_info);
		findViewById(R.id.titlebar_panel_left).setOnClickListener(this);
		
		// 우측에는 아무것도 표시하지 않는다
		findViewById(R.id.titlebar_panel_right).setVisibility(View.INVISIBLE);
		
		mTvSTime = (TextView)findViewById(R.id.tv_stime);
		mTvCallCount = (TextView)findViewById(R.id.tv_call_count);
		mTvSMemo = (TextView)findViewById(R.id.tv_smemo);
		mTvSMemoDetail = (TextView)findViewById(R.id.tv_smemo_detail);
		mTvDMemo = (TextView)findViewById(R.id.tv_dmemo);
		mTvWayPoint = (TextView)findViewById(R.id.tv_waypoint);
		mTvCost = (TextView)findViewById(R.id.tv_cost);
		mTvDistance = (TextView)findViewById(R.id.tv_distance);
		mTvMile = (TextView)findViewById(R.id.tv_mile);
		
		mLlySTime = (LinearLayout)findViewById(R.id.lly_stime);
		mLlyPayType = (LinearLayout)findViewById(R.id.lly_pay_type);
		mLlyMile = (LinearLayout)findViewById(R.id.lly_mile);
		
		mIvPaytype1 = (ImageView)findViewById(R.id.iv_paytype1);
		mIvPaytype2 = (ImageView)findViewById(R.id.iv_paytype2); 

		// All taps route through onClick, which dispatches on the view id.
		mTvSTime.setOnClickListener(this);
		mTvSMemo.setOnClickListener(this);
		mTvSMemoDetail.setOnClickListener(this);
		mTvDMemo.setOnClickListener(this);
		mTvWayPoint.setOnClickListener(this);
		mTvMile.setOnClickListener(this);

		findViewById(R.id.iv_plus).setOnClickListener(this);
		findViewById(R.id.iv_minus).setOnClickListener(this);
		findViewById(R.id.lly_paytype1).setOnClickListener(this);
		findViewById(R.id.lly_paytype2).setOnClickListener(this);
		findViewById(R.id.iv_ok).setOnClickListener(this);
		
		// 지불방식
		mIvPaytype1.setSelected(true);
		mIvPaytype2.setSelected(false);
		
		// 후납가능한가
		if (!mObj.Login.USEAFTERPAY)
			mLlyPayType.setVisibility(View.GONE);
		
		// 마일리지사용가능한가
		if (mObj.Login.MILE == 0)
			mLlyMile.setVisibility(View.GONE);
		
		// 예약시간을 설정할 수 없게 숨긴다
		mLlySTime.setVisibility(View.GONE);
	}
    
	/** 
	 * @brief		출발시간, 호출기건수를 초기화한다				
	 */
	private void InitData()
	{
        // The start time defaults to now, but its row is hidden in initView, and the order sends
        // an empty ReserveTime.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date(); 
		mTvSTime.setText(sdf.format(date));
		mTvCallCount.setText(String.format(getString(R.string.simple_count), mCallCount));	//호출기기사수
	}

	/** 
	 * @brief		주소선택화면에서 얻어진 주소들을 Textview에 설정한다.			
	 */
	private void SetLocate()
	{
		// The address pickers write into mObj.Locate, so reading it here picks up whatever was
		// chosen while this screen was paused.
		mLocateS = mObj.Locate.getLocate(DataLocate.Mode.Start);
		mLocateD = mObj.Locate.getLocate(DataLocate.Mode.Dest);
		
		mTvSMemo.setText(mLocateS.getText());
		mTvDMemo.setText(mLocateD.getText());
		
		// 출발지도착지 둘다 락케트된경우
		if (mLocateS.isLocate() && mLocateD.isLocate())
		{
			// The route search needs both ends located; otherwise the distance and fare keep their
			// previous text.
			getDistance();
		}
	}
	
	/** 
	 * @brief				Baidu검색을 수행한다.			
	 */
	private void getDistance()
	{
		String sCity = "";
		String dCity = "";
		String sMemo = mLocateS.getText();
		String dMemo = mLocateD.getText();
		
		// Splits off the city prefix for Baidu: "AB市CD" gives city "AB市" and name "CD". A 市 at
		// index 0 or a missing 市 leaves the city empty and the whole text as the name.
		int sdivide = sMemo.indexOf("市");
		if (sdivide > 0)
		{
			sCity = sMemo.substring(0, sdivide + 1);
			sMemo = sMemo.substring(sdivide + 1, sMemo.length());
		}

		int ddivide = dMemo.indexOf("市");
		if (ddivide > 0)
		{
			dCity = dMemo.substring(0, ddivide + 1);
			dMemo = dMemo.substring(ddivide + 1, dMemo.length());
		}

		MKPlanNode sNode = new MKPlanNode();
		sNode.name = sMemo;
		sNode.pt = mObj.Locate.getLocate(DataLocate.Mode.Start).getGeoPoint();
		
		MKPlanNode dNode = new MKPlanNode();
		dNode.name = dMemo;
		dNode.pt = mObj.Locate.getLocate(DataLocate.Mode.Dest).getGeoPoint();
		// Set before the search starts and cleared in mFindHandler when any result arrives.
		mApp.setBaiduFind(true);
		new BaiduGeocoderManager(mFindHandler, this, sCity, sNode, dCity, dNode);
	}
	
    /*
     * 대금계산요청
     */
	private void sendGetCost(int meter)
	{
		mMeter = meter;//미터기거리
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(); 
		showProgress();
		// loc_cd is sent empty. The fare depends on the current time, the distance in meters and
		// the company id.
		mHttp.send(Procedure.CO_GETCOST, "loc_cd=" , "nowtime=" + sdf.format(date), "distance=" + mMeter, "coid=" + mObj.Login.COID);
	}
	
	/*
	 * 마일리지요청
	 */
	private void sendMileGet()
	{
		showProgress();
		mHttp.send(Procedure.APP_MILE_GET1, "id=" + mObj.Login.ID);
	}
	
	@Override
	protected void onResume()
	{
		// Registered before SetLocate, because SetLocate may start a route search whose fare
		// request replies through onReceive.
		mApp.setHttpListener(this);	
		SetLocate();//착지선택에서 선택한 내용을 다시 한번 설정한다.
		SetWayPointCnt();
		super.onResume();
	}

	void SetWayPointCnt()
	{
		// Refreshed on resume because waypoints are edited in the Route screen.
		mTvWayPoint.setText(String.format(getString(R.string.waypoint_now_cnt), mObj.Locate.getWayPointCnt()));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tv_stime:
			onShowDateTimePicker();
			break;
		case R.id.tv_smemo:
			onStartMap(DataLocate.Mode.Start);
			break;
		case R.id.tv_dmemo:
			onStartMap(DataLocate.Mode.Dest);
			break;
		case R.id.tv_mile:
			onStartMileUse();
			break;
		case R.id.iv_plus:
			onSetCount(true);
			break;
		case R.id.iv_minus:
			onSetCount(false);
			break;
		case R.id.tv_smemo_detail:
			showSpeech();
			break;
		case R.id.tv_waypoint:
			onStartMapRoute();
			break;
		case R.id.lly_paytype1:
			onSetPayMode(0);
			break;
		case R.id.lly_paytype2:
			onSetPayMode(1);
			break;
		case R.id.iv_ok:
			onOrderRequest();
			break;
		case R.id.titlebar_panel_left:
			onPrevActivity();
			break;
		}
	}

	/** 
	 * @brief				지불방식을 설정한다.
	 * @param mode			0:선납, 1:후납
	 */
	private void onSetPayMode(int mode)
	{
		// Both icons are cleared first. Any mode other than 0 or 1 leaves both unselected and
		// mPayType unchanged.
		mIvPaytype1.setSelected(false);
		mIvPaytype2.setSelected(false);
		
		switch (mode) 
		{
		case 0:
			mIvPaytype1.setSelected(true);
			mPayType = mode;
			break;
		case 1:
			mIvPaytype2.setSelected(true);
			mPayType = mode;
			break;
		default:
			break;
		}
	}
	
	/** 
	 * @brief				호출기기수를 증감한다.
	 * @param bPlus			true:+1, false:-1
	 */
	private void onSetCount(boolean bPlus)
	{
		// Rider mode calls each selected rider once, so the count is tied to the selection.
		if (mMode == MODE_RIDER)
		{
			showToast(getString(R.string.order_count_not_setting));
			return;
		}
		
		if (bPlus)
			mCallCount++;
		else
		{
			// The count stops at 1 with a toast. Only the lower bound is checked here.
			if (mCallCount == 1)
			{
				showToast(getString(R.string.simple_default_msg_count));
				return;
			}
			mCallCount--;
		}
		mTvCallCount.setText(String.format(getString(R.string.simple_count), mCallCount));
	}
	
	/**
	 * @brief 				주문요청		
	 */
	private void onOrderRequest()
	{
		showProgress();
		// riderid is fixed at 0, and the chosen riders go in apporderriders. The distance, cost
		// and mile values are whatever the route, fare and mileage steps left, 0 if those steps
		// never completed.
		mHttp.send(Procedure.APP_ORDER_INSERT3, 
				"phone=" + mObj.Login.Phone,
				"customerid=" + mObj.Login.ID,
				"smemo=" + mLocateS.getText(),
				"smemoadd=" + mTvSMemoDetail.getText().toString(),
				"xpos=" + mLocateS.getServerLng(),
				"ypos=" + mLocateS.getServerLat(),
				"dmemo=" + mLocateD.getText(), 
				"dxpos=" + mLocateD.getServerLng(),
				"dypos=" + mLocateD.getServerLat(),
				"riderid=0", 
				"gpstype=" + mLocateS.getType(), 
				"gpsacc=" + mLocateS.getRadius(),
				"distance=" + mMeter, 
				"cost=" + mCost, 
				"callcount=" + mCallCount, 
				"apporderriders=" + mObj.Rider.getRidersID(), 
				"waypoint=" + mObj.Locate.getWayPoints(), 
				"ReserveTime=", //예약시간은 넣지 않는다.
				"paytype=" + mPayType,
				"mile=" + mUseMile
		);
	}

	/*
	 * 지도설정화면시작
	 * Start(출발지), Dest(도착지)
	 */
	public void onStartMap(DataLocate.Mode mode)
	{
		// The start address uses the Locate screen, and the destination uses LocateDMemo. Both get
		// the mode so they know which end to fill.
		Class c = mode == DataLocate.Mode.Start ? Locate.class : LocateDMemo.class;
		Intent i = new Intent(this, c);
		i.putExtra("MODE_KEY", mode);
		startActivity(i);
	}
		
	/*
	 * 경유지화면시작 Route 
	 */
	public void onStartMapRoute()
	{
		// 출발지, 도착지이 설정된 후로 경유지를 설정할수 있다.
		if (mObj.Locate.getLocate(DataLocate.Mode.Start).isLocate()
				&& mObj.Locate.getLocate(DataLocate.Mode.Dest).isLocate())
		{
			Intent i = new Intent(this, Route.class);
			startActivity(i);
		}
		else
			Toast.makeText(this, getString(R.string.order_info_waypoint_hint), Toast.LENGTH_SHORT).show();
	}

	/** 
	 * @brief				마일리지사용화면이동
	 */
	public void onStartMileUse()
	{
		// Mileage can only be applied to prepaid orders (mPayType 0), and only when the server
		// reported a positive balance.
		if (mPayType == 1)//후납				
		{
			Toast.makeText(this, getString(R.string.order_info_mile_hint2), Toast.LENGTH_SHORT).show();
		}
		else if (mMile > 0)
		{
			Intent i = new Intent(this, DialogMileUse.class);
	
			// The balance is passed so the dialog can limit the chosen amount. The choice returns
			// as "USEMILE".
			i.putExtra("SUMMILE", mMile);
			startActivityForResult(i, REQUEST_CODE_USEMILE);
		}
		else
			Toast.makeText(this, getString(R.string.order_info_mile_hint), Toast.LENGTH_SHORT).show();
	}

	private void showSpeech()
	{
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Asks for Mandarin in simplified script, free-form recognition.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "cmn-Hans-CN"); 
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "cmn-Hans-CN");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                        getString(R.string.locate_speech_search2));
        // Only one result is requested, and only the first is used, as the start address detail.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);  
        
        startActivityForResult(intent, REQUEST_CODE_SPEECH);    	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled results are dropped entirely; super is called only for non-cancelled ones.
		if (resultCode != RESULT_CANCELED)
		{
			switch (requestCode) 
			{
			case REQUEST_CODE_SPEECH:
				ArrayList<String> results = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (results != null && results.size() > 0)
					onSearchSpeech(results.get(0));
				else
					mApp.showToast(OrderDetail.this, R.string.locate_speech_failure);
				break;
			case REQUEST_CODE_DATETIME:
				// The picked time replaces the shown text, but onOrderRequest does not read it.
				String setTime = data.getStringExtra("SETTIME");
				onSetSTime(setTime);
				break;
			case REQUEST_CODE_USEMILE:
				// The chosen amount is shown and sent with the order as mile.
				mUseMile = data.getIntExtra("USEMILE", 0);
				// The amount is shown through the mile_use format string after Util.formatMoney.
				mTvMile.setText(String.format(getString(R.string.mile_use), Util.formatMoney(mUseMile)));
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** 
	 * @brief			음성인식후 처리			
	 */
	private void onSearchSpeech(String speech)
	{
		mTvSMemoDetail.setText(speech);
	}
	
	@Override
	public void onReceive(Message msg, Procedure proc)
	{
		switch (proc)
		{
		// The order reply hides progress here, while the fare and mileage handlers hide it
		// themselves.
		case APP_ORDER_INSERT3:		// 주문요청
			hideProgress();
			onRcvOrderInsert(msg);
			break;
		case CO_GETCOST:
			onRecvGetCost(msg);
			break;
		case APP_MILE_GET1:
			onRecvMileGet(msg);
			break;
		default:
			break;
		}
	}
	
	/** 
	 * @brief			대금요청에 대한 수신			
	 * @param msg
	 */
	private void onRecvGetCost(Message msg)
	{
		hideProgress();
		// The fare comes back as an integer in arg1.
		mCost = msg.arg1;
		mTvCost.setText(mCost + "원");//대금
	}
	
	/** 
	 * @brief			마일리지갯수수신			
	 * @param msg
	 */
	private void onRecvMileGet(Message msg)
	{
		hideProgress();
		// Saves the available balance, which onStartMileUse checks before opening the mileage
		// dialog.
		mMile = msg.arg1;
	}
	
	/*
	 * 주문요청에 대한 응답수신및 처리
	 */
	private void onRcvOrderInsert(Message msg)
	{
		// The server message is shown for success and failure alike. Only arg1 == 1 counts as
		// success.
		showToast((String)msg.obj);
		if (msg.arg1 == 1)
		{
			// Clears the rider selection so a later order starts with none chosen.
			mObj.Rider.clearRiders();
			showProgressOrder();
			m_hOrder.sendEmptyMessageDelayed(0, 3500);
		}
	}

	/** 
	 * @brief			일자시간선택처럼 표시한다.			
	 */
	private void onShowDateTimePicker()
	{
		Intent i = new Intent(this, DialogDateTime.class);
		String sTime = mTvSTime.getText().toString();
		i.putExtra("SETTIME", sTime);
		startActivityForResult(i, REQUEST_CODE_DATETIME);
	}
	
	/** 
	 * @brief			일자시간선택에서 얻은 정보를 설정한다.			
	 */
	private void onSetSTime(String sTime)
	{
		mTvSTime.setText(sTime);
	}
	
	/*
	 * 주문이 끝나면 주문화면에서 띄운 화면을 전부 삭제하고 주문목록화면만 남는다.
	 */
	private void switchTab() 
	{
		// Sets a flag on mApp before opening TabMain.
		mApp.setInsertOrder(true);
		Intent i = new Intent(this, TabMain.class);
		// CLEAR_TOP with SINGLE_TOP returns to an existing TabMain and finishes every activity
		// above it, including this one.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(i);
		// PushManager is started as a service once the order has been placed.
		startService(new Intent(this, PushManager.class));					
	}
	
	@Override
	public void onBackPressed()
	{
		// Back does the same as the title bar's left button.
		onPrevActivity();
	}
}
