/*
 * Main ordering screen, with buttons for a simple order, a detailed order through Rider, a
 * call-center call and, only when mObj.Login.ISCARREPAIR is 1, a repair call. While the start
 * location is unknown, setSmemoCount redraws a countdown message and re-arms itself every second
 * through m_hCheckSmemo. When the count runs out it opens HomeSimpleActivity once. onResume
 * registers this activity as the HTTP listener and restarts the loop, and onPause drops pending
 * ticks. A successful order-insert reply starts PushManager, shows order progress and, 3.5 seconds
 * later, switches to the OrderList tab through m_hOrder.
 */
package com.daltalia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

public class HomeActivity extends BaseActivity implements View.OnClickListener, IHttpListener {

	final int REQUEST_CODE_SIMPLE_ORDER = 1;
	TextView mTvSmemo;
	/**
	 * Once true, the countdown stops scheduling ticks for the life of this instance; nothing shown
	 * resets it.
	 */
	boolean bSimple = false;
	/**
	 * Seconds left before the fallback screen opens; it is not reset in onResume, so the countdown
	 * resumes where it stopped.
	 */
	int mCount = 15;
	
	/** Set while the repair call dialog is in use; keeps the locate countdown from running down */
	boolean bWork = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		initView();
	}

	private void initView() {

		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText(R.string.app_name);

		findViewById(R.id.titlebar_panel_left).setVisibility(View.INVISIBLE);
		findViewById(R.id.titlebar_panel_right).setVisibility(View.INVISIBLE);
		
		mTvSmemo = (TextView) findViewById(R.id.tv_smemo);
		
		LinearLayout btn = (LinearLayout) findViewById(R.id.btn_call_simple);
		btn.setOnClickListener(this);

		btn = (LinearLayout) findViewById(R.id.btn_call_detail);
		btn.setOnClickListener(this);

		btn = (LinearLayout) findViewById(R.id.btn_call_center);
		btn.setOnClickListener(this);
		
		if (mObj.Login.ISCARREPAIR == 1) {
			btn = (LinearLayout) findViewById(R.id.btn_call_repair);
			btn.setOnClickListener(this);
		} else {
			btn = (LinearLayout) findViewById(R.id.btn_call_repair);
			btn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		mApp.setHttpListener(this);
		// Clearing bWork on return lets the countdown run down again after the repair dialog was
		// left by placing a call, which does not clear the flag.
		bWork = false;
		
		setSmemoCount();

		super.onResume();
	}
	
	private void setSmemoCount() {
		// Drops any queued tick first so that calls from onResume or PROC_LOCATION_ADDRESS never
		// run a second one-second chain beside the current one.
		m_hCheckSmemo.removeMessages(0);
		
		mObj.Locate.getLocate(DataLocate.Mode.Start).getText().length();
		
		String Smemo = "";
		if (!mObj.Locate.getLocate(DataLocate.Mode.Start).isLocate()) {
			Smemo = String.format(getString(R.string.home_locate_count), mCount) + getString(R.string.home_locate_finding);
            
            // With mCount at 15, the screen shows 15 and then 14 after one second, and so on; the
            // tick that shows 0 opens HomeSimpleActivity and schedules nothing more. While bWork
            // is set, ticks continue but the count stays frozen.
            if (!bWork) {
                if (!bSimple) {
                    if (mCount == 0) {
                        requestCallDlg(HomeSimpleActivity.class);
                        bSimple = true;
                    } else {
                        --mCount;
                        m_hCheckSmemo.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            } else {
                m_hCheckSmemo.sendEmptyMessageDelayed(0, 1000);
            }
		} else {
			// Once a location exists no tick is scheduled, so the loop ends until onResume or a
			// PROC_LOCATION_ADDRESS reply calls this again.
			Smemo = mObj.Locate.getLocate(DataLocate.Mode.Start).getText() + getString(R.string.near);
		}
		
		mTvSmemo.setText(Smemo);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_call_simple:
			requestCallDlg(DialogSimpleOrder.class);
			break;
		case R.id.btn_call_detail:
			startRider();
			break;
		case R.id.btn_call_center:
			centerCall();
			break;
		case R.id.btn_call_repair:
			RepairCall();
			break;

		}
	}
	
	private void startRider() {
		if (mObj.Locate.getLocate(DataLocate.Mode.Start).isLocate()) {
			mObj.Rider.clearRiders();
			Intent i = new Intent(this, Rider.class);
			startActivity(i);
		} else {
			// Without a start location the detailed order cannot proceed, so the fallback screen
			// opens; setting bSimple keeps the countdown from opening it a second time.
			requestCallDlg(HomeSimpleActivity.class);
			
			bSimple = true;
		}
	}



	private void switchTab(String tab) {
		mApp.onTabChange(tab);
	}

	/**
	 * Runs once, 3.5 seconds after a successful order insert, to close the progress display and
	 * move to the order list.
	 */
	public Handler m_hOrder = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			hideProgressOrder();
			switchTab(OrderList.class.getSimpleName());
		}
	};


	private void centerCall() {
		// Passes the hosting parent activity as the dialog context.
		mApp.showAlertTel(this.getParent());
	}
	
	private void RepairCall() {
		// Set before the dialog appears so setSmemoCount keeps ticking without counting down while
		// the user decides.
		bWork = true;
		// Uses a fixed number when SVCTEL is empty; the same string serves as both the dialog text
		// and the number dialed.
		String s = mObj.Login.SVCTEL.length() > 0 ? mObj.Login.SVCTEL : "021-0000-0000";
		showAlertTel(getParent(), getString(R.string.call_repair_title), s, s);
	}

	public void showAlertTel(Context context, String title, String body, String tel) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setIcon(android.R.drawable.ic_dialog_dialer);
		alert.setTitle(title);
		alert.setMessage(body);

		alert.setPositiveButton(R.string.tel_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Dashes are stripped before building the tel: URI, and ACTION_CALL dials at once
				// rather than opening the dialer.
				Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel.replace("-", "")));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);				
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining or dismissing the dialog releases the countdown; accepting does not,
				// and onResume clears the flag later.
				bWork = false;
			}
		});
		
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				bWork = false;
			}
		});
		
		alert.show();
	}

	public void onSendOrderRequest() {
	}

	private void requestCallDlg(Class<?> cls) {
		// Uses the parent activity when this screen is hosted inside another one, and falls back
		// to itself otherwise; the result only builds the Intent.
		Context context = this.getParent();
	    if (context == null)
	        context = this;
	    
		Intent i = new Intent(context, cls);
		startActivity(i);
	}

	@Override
	public void onReceive(Message msg, Procedure proc) {
		switch(proc) {
		case APP_ORDER_INSERT3:
			hideProgress();
			onRcvOrderInsert(msg);
			break;
		case PROC_LOCATION_ADDRESS:
			setSmemoCount();
			break;
		case EXCEPTION:
			hideProgress();
			mApp.showException(this, (String)msg.obj);
			break;
		}
	}
	
	private void onRcvOrderInsert(Message msg) {
		showToast((String)msg.obj);
		// An arg1 below 1 means the insert did not go through, so only the server's message is
		// shown.
		if (msg.arg1 < 1) return;
		mObj.Rider.clearRiders();
		
		startService(new Intent(this, PushManager.class));
		
		showProgressOrder();
		
		// The 3500 ms delay keeps the progress display visible before m_hOrder switches tabs.
		m_hOrder.sendEmptyMessageDelayed(0, 3500);
	}
	
	public Handler m_hCheckSmemo = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			setSmemoCount();
		}
	};

	@Override
	protected void onPause() {
		// Stops the countdown while the screen is hidden; onResume restarts it.
		m_hCheckSmemo.removeMessages(0);
		
		super.onPause();
	}
	
	
}
