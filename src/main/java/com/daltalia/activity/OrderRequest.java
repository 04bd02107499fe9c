/*
 * Shows a summary of the order held in mObj.Order and sends it to the server as an
 * APP_ORDER_INSERT3 request when the select panel is tapped. Each onResume registers this screen
 * as the HTTP listener and reloads mOrder, so the labels and the request follow the current shared
 * order. Replies arrive through onReceive. An accepted order clears the chosen riders and shows an
 * order progress view, and 3.5 seconds later m_hOrder brings TabMain forward and starts
 * PushManager. A rejected order only shows the server's text as a toast.
 */
package com.daltalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.object.ItemOrder;
import com.daltalia.push.PushManager;
import com.daltalia.tab.TabMain;
import com.daltalia.util.Util;

public class OrderRequest extends BaseActivity implements View.OnClickListener, IHttpListener
{
	int mMode;
	
	// --------------------------------------------------------------------------------------------------
	// Struct Layout
	// --------------------------------------------------------------------------------------------------
	TextView mTvSTime, mTvSMemo, mTvDMemo, mTvPhone;
	
	// --------------------------------------------------------------------------------------------------
	// Class Variable
	// --------------------------------------------------------------------------------------------------
	ItemOrder mOrder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_request);
		init();
	}
	
	private void init()
	{
		mMode = getIntent().getIntExtra("MODE", 0);
		
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.order_request);
		
		findViewById(R.id.titlebar_panel_left).setOnClickListener(this);
		findViewById(R.id.titlebar_panel_right).setVisibility(View.INVISIBLE);
		
		mTvSTime = (TextView) findViewById(R.id.tv_stime);
		mTvSMemo = (TextView) findViewById(R.id.tv_smemo);
		mTvDMemo = (TextView) findViewById(R.id.tv_dmemo);
		mTvPhone = (TextView) findViewById(R.id.tv_phone);
		findViewById(R.id.lv_select).setOnClickListener(this);
	}
	
	private void SetData()
	{
		// mOrder is assigned only here, so onSendOrderRequest relies on onResume having run first,
		// which Android ensures before any click can reach the activity.
		mOrder = mObj.Order.getOrder();
		mTvSTime.setText(mOrder.getSTime());
		mTvSMemo.setText(mOrder.getSMemo());
		mTvDMemo.setText(mOrder.getDMemo());
		// The phone label comes from the device through Util, while the request itself sends
		// mObj.Login.Phone.
		mTvPhone.setText(Util.getPhoneNumber(this));
	}
	
	@Override
	protected void onResume()
	{
		// Registered on every resume rather than once in onCreate, so this screen becomes the
		// listener again whenever it comes back to the front.
		mApp.setHttpListener(this);
		// Refreshing on each resume makes changes made to the shared order on other screens show
		// up here.
		SetData();
		super.onResume();
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.titlebar_panel_left:
				onPrevActivity();
				break;
			case R.id.lv_select:
				onSendOrderRequest();
				break;
		}
	}
	
	// --------------------------------------------------------------------------------------------------
	// HTTP Send Order Request
	// --------------------------------------------------------------------------------------------------
	private void onSendOrderRequest()
	{
		// The progress view stays up until onReceive gets either the insert reply or an EXCEPTION,
		// and both branches hide it.
		showProgress();
		// Start coordinates go out as xpos = longitude and ypos = latitude, and the destination
		// likewise as dxpos and dypos. riderid and mile are always sent as 0.
		mHttp.send(Procedure.APP_ORDER_INSERT3, "phone=" + mObj.Login.Phone, "customerid=" + mObj.Login.ID,
				"smemo=" + mOrder.getSMemo(), "smemoadd=" + mOrder.getSMemoDetail(), "xpos=" + mOrder.getSLng(),
			    "ypos=" + mOrder.getSLat(), "dmemo=" + mOrder.getDMemo(), "dxpos=" + mOrder.getDLng(), "dypos=" + mOrder.getDLat(),
			    "riderid=0", "gpstype=" + mOrder.getGpsType(), "gpsacc=" + mOrder.getGpsAcc(), "distance=" + mOrder.getMeter(),
			    "cost=" + mOrder.getCost(), "callcount=" + mOrder.getOrderCount(), "apporderriders=" + mOrder.getRiders(),
			    "waypoint=" + mObj.Locate.getWayPoints(), "ReserveTime=", "paytype=", "mile=0");
	}
	
	// --------------------------------------------------------------------------------------------------
	// Handle HTTP Network
	// --------------------------------------------------------------------------------------------------
	@Override
	public void onReceive(Message msg, Procedure proc)
	{
		switch (proc)
		{
			case APP_ORDER_INSERT3:
				hideProgress();
				onRcvOrderInsert(msg);
				break;
			case EXCEPTION:
				hideProgress();
				mApp.showException(this, (String) msg.obj);
				break;
		}
	}
	
	// RCV Order Request
	private void onRcvOrderInsert(Message msg)
	{
		showToast((String) msg.obj);
		// arg1 carries the result. Below 1 (for example 0), only the toast appears and the user
		// stays here and can send again.
		if (msg.arg1 < 1) return;
		// Chosen riders are cleared once the server accepts the order, so a later order starts
		// with none.
		mObj.Rider.clearRiders();

		// 주문전송후 3.5초후에 메인창으로 이동한다.
		showProgressOrder();
		// m_hOrder never checks msg.what, so any message posted to it finishes the flow. The 0
		// here only fills the required argument.
		m_hOrder.sendEmptyMessageDelayed(0, 3500L);
	}
	
	public Handler m_hOrder = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			hideProgressOrder();
			switchTab();
		}
	};
	
	// --------------------------------------------------------------------------------------------------
	// Finish Order Request Class
	// --------------------------------------------------------------------------------------------------
	private void switchTab()
	{
		// Marks on the application that an order was just inserted before TabMain is brought
		// forward.
		mApp.setInsertOrder(true);

		Intent intent = new Intent(this, TabMain.class);
		// With CLEAR_TOP and SINGLE_TOP, an existing TabMain in the back stack is reused.
		// Activities above it, including this one, are finished instead of a second TabMain being
		// created.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		
		startService(new Intent(this, PushManager.class));
	}
	
	@Override
	public void onBackPressed()
	{
		onPrevActivity();
	}
}
