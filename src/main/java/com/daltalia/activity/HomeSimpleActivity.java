/*
 * Fallback home screen for when no start location is found. Depending on mObj.Login.GOMAIN, it
 * either shows a not-found message or hides the message block, and it offers only a call-center
 * button. The EXITABLE extra decides whether back and the left title panel ask mApp for an
 * app-exit prompt or simply finish. Order-insert replies follow the same path as on the main
 * screen, except that after 3.5 seconds m_hOrder flags the insert through mApp.setInsertOrder,
 * starts PushManager and closes this screen.
 */
package com.daltalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.object.DataLocate;
import com.daltalia.push.PushManager;

public class HomeSimpleActivity extends BaseActivity implements View.OnClickListener, IHttpListener {

	final int REQUEST_CODE_SIMPLE_ORDER = 1;
	LinearLayout mLlySmemo;
	TextView mTvSmemo;
	
	/**
	 * Read from the EXITABLE extra in getData; it defaults to false when the extra is absent.
	 */
	boolean mBAbleExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_simple);

		initView();
	}

	private void initView() {
		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText(R.string.app_name);

		View panel = findViewById(R.id.titlebar_panel_left);
		panel.setOnClickListener(this);
		findViewById(R.id.titlebar_panel_right).setVisibility(View.INVISIBLE);

		mLlySmemo = (LinearLayout) findViewById(R.id.lly_smemo);
		
		mTvSmemo = (TextView) findViewById(R.id.tv_smemo);

		LinearLayout btn = (LinearLayout) findViewById(R.id.btn_call_center);
		btn.setOnClickListener(this);
		
		getData();
	}

	private void getData() {
		final Intent intent = getIntent();
		mBAbleExit = intent.getBooleanExtra("EXITABLE", false); 
	}
	
	@Override
	protected void onResume() {
		mApp.setHttpListener(this);
		
		setSmemo();

		super.onResume();
	}
	
	private void setSmemo() {
		// A GOMAIN of 0 keeps the message block and fills it; any other value hides the block
		// entirely.
		if (mObj.Login.GOMAIN == 0)
			mTvSmemo.setText(getString(R.string.not_find_smemo));
		else
			mLlySmemo.setVisibility(View.GONE);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_call_center:
			centerCall();
			break;
		case R.id.titlebar_panel_left:
			checkFinish();
			break;
		}
	}



	/**
	 * Does not change tabs itself: it records the insert in mApp and finishes, returning to the
	 * screen beneath.
	 */
	private void switchTab() {
		mApp.setInsertOrder(true);
		
		startService(new Intent(this, PushManager.class));
		
		finish();
	}

	public Handler m_hOrder = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			hideProgressOrder();
			switchTab();
		}
	};
	
	private void checkFinish() {
		if (mBAbleExit)
			mApp.showAppExit(this);
		else
			finish();
	}

	@Override
	public void onBackPressed() {
		// Routing back through checkFinish makes the hardware key behave like the left title
		// panel.
		checkFinish();
	}

	private void centerCall() {
		mApp.showAlertTel(this);
	}


	public void onSendOrderRequest() {
	}

	@Override
	public void onReceive(Message msg, Procedure proc) {
		switch(proc) {
		case APP_ORDER_INSERT3:
			hideProgress();
			onRcvOrderInsert(msg);
			break;

		case EXCEPTION:
			hideProgress();
			mApp.showException(this, (String)msg.obj);
			break;
		}
	}
	
	private void onRcvOrderInsert(Message msg) {
		showToast((String)msg.obj);
		// Only an arg1 of 1 or more counts as a placed order; otherwise the toast is the whole
		// response.
		if (msg.arg1 < 1) return;
		mObj.Rider.clearRiders();
		
		startService(new Intent(this, PushManager.class));
		
		showProgressOrder();
		
		m_hOrder.sendEmptyMessageDelayed(0, 3500);
	}
	
	public Handler m_hCheckSmemo = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			mObj.Locate.getLocate(DataLocate.Mode.Start).isLocate();
		}
	};



}
