/*
 * Phone-number verification screen: the user enters a number, asks the server to send a code, and
 * submits that code to complete authentication. Each button click sends a request through mHttp
 * and shows a progress dialog. The reply comes back into onReceive, which closes the dialog and
 * passes the reply to onAuthNumber or onAuthRequest. While a code request is pending, m_hCheckTime
 * counts down once a second on mBtnNumber and keeps it disabled. An SMS receiver registered in
 * init fills the code field from a matching message, and an accepted code is stored through mAuth
 * before the activity finishes.
 */
package com.daltalia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.manager.AppManager;
import com.daltalia.manager.ConfigManager;
import com.daltalia.manager.SQLiteManager;
import com.daltalia.util.Util;

public class Auth extends Activity implements IHttpListener, View.OnClickListener 
{	
	private static final int DLG_PROGRESS = 1;
	private static final int PHONE_NUMBER_LENGTH = 11;
	private static final int AUTH_NUMBER_LENGTH = 4;
	private static final int LIMIT_TIME = 60;

	LinearLayout mLlyAuth;
	EditText mEditPhone;
	EditText mEditAuth;
	Button mBtnNumber;
	Button mBtnRequest;
	
	AppManager mApp = AppManager.getInstance();
	ConfigManager mConfig;
	SQLiteManager mAuth;
	/**
	 * Seconds left before the request button is enabled again. It is reset to LIMIT_TIME when the
	 * countdown ends, when a code is rejected and in init().
	 */
	int mCount = 0;
	/**
	 * Posted once a second while the code button is locked. Starting from mCount = 60, each
	 * message shows the decremented value and reposts, so the label runs from 59 down to 0. The
	 * next message sees 0, restores 60, re-enables the button and stops reposting, about 61
	 * seconds in all.
	 */
	public Handler m_hCheckTime = new Handler() {
		public void handleMessage(Message msg) {
			if (mCount == 0) {
				mCount = LIMIT_TIME;
				
				setBtnEnable(mBtnNumber, true);
				setBtnText(mBtnNumber, getString(R.string.auth_number_request));
			} else {
				setBtnText(mBtnNumber, String.format(getString(R.string.auth_limit_count), --mCount));
				sendEmptyMessageDelayed(0, 1000);
			}
		}
	};
	
	static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	BroadcastReceiver SmsBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION)) {
				Bundle bundle = intent.getExtras();
				if (bundle == null) return;
				
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				if (pdusObj == null) return;
				
				String sms = "";
				int nPos = 0;
				SmsMessage[] smsMessages = new SmsMessage[pdusObj.length];
				for (int i=0; i<pdusObj.length; i++) {
					smsMessages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
					// sms keeps the body of the last PDU, and that body is what the checks below
					// test.
					sms = smsMessages[i].getMessageBody();
				}
				
				// Accepts only bodies longer than 10 characters that end with the closing bracket
				// and start with the fixed four-character prefix.
				if (sms.length() > 10 && sms.substring(sms.length() - 1).equalsIgnoreCase("】") && sms.substring(0, 4).equalsIgnoreCase("欢迎使用")) {
					if (sms.indexOf("[", 0) != -1) {
						nPos = sms.indexOf("[", 0);
					}
					
					// Takes the four characters after the first "[". For example, "[1234]" at
					// index 10 gives substring(11, 15) = "1234". With no "[", nPos stays 0 and
					// characters 1 to 4 are used.
					String sAuth = sms.substring(nPos + 1, nPos + 5);
					mEditAuth.setText(sAuth);
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);
		
		init();
	}
	
	private void init()
	{
		//title bar change
		TextView text = (TextView) findViewById(R.id.tv_title);
		text.setText(R.string.auth_title);
		
		findViewById(R.id.titlebar_panel_left).setVisibility(View.INVISIBLE);
		findViewById(R.id.titlebar_panel_right).setVisibility(View.INVISIBLE);
		
		mConfig = ConfigManager.getInstance(this);
		mAuth = SQLiteManager.getInstance(this);
	
		mEditPhone = (EditText) findViewById(R.id.et_phone_number);
		mEditAuth = (EditText) findViewById(R.id.et_auth_number);
		
		mBtnNumber = (Button) findViewById(R.id.btn_auth_number);
		mBtnRequest = (Button) findViewById(R.id.btn_auth_request);
		
		mBtnNumber.setOnClickListener(this);
		mBtnRequest.setOnClickListener(this);
		mCount = LIMIT_TIME;
		// The receiver is registered once per creation and unregistered in onDestroy.
		registerReceiver(SmsBroadcast, new IntentFilter(ACTION));
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Replies reach onReceive only while this activity is the listener held by AppManager, so
		// it is set again on each resume.
		mApp.setHttpListener(this);	
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(SmsBroadcast);
		super.onDestroy();
	}
	
	@Override
	public void onReceive(Message msg, Procedure target) 
	{
		switch (target) {
			case APP_AUTH_NUMBER1 :
				// Each reply case closes the progress dialog that the click handlers opened before
				// sending.
				dismissDialog(DLG_PROGRESS);
				onAuthNumber(msg);
				break;
			case APP_AUTH_REQUEST1 :
				dismissDialog(DLG_PROGRESS);
				onAuthRequest(msg);
				break;
			case EXCEPTION :
				dismissDialog(DLG_PROGRESS);
				mApp.showAlert(this, getString(R.string.error), (String) msg.obj);
				break;
		}
	}
	
	private void onAuthNumber(Message msg) 
	{
		if (msg.obj instanceof String[]) {
			String[] data = (String[])msg.obj;

			mApp.showAlert(this, data[0], data[1]);
		}
	}
	
	private void onAuthRequest(Message msg) 
	{
		// The countdown is stopped for any reply, before the result is checked.
		m_hCheckTime.removeMessages(0);
		if (msg.obj instanceof String[]) {
			String[] data = (String[])msg.obj;
			// A data[2] of "0" means the code was rejected. Any other value is stored with the
			// phone number and Util.getAuthCode(this), and then the screen closes.
			if (!data[2].equalsIgnoreCase("0")) {
				String sPhoneNumber = mEditPhone.getText().toString();
				mAuth.insert(sPhoneNumber, Util.getAuthCode(this), data[2]);
				
				finish();
			} else {
				// On rejection the countdown state is reset, so a new code can be requested at
				// once.
				mCount = LIMIT_TIME;
				setBtnEnable(mBtnNumber, true);
				setBtnText(mBtnNumber, getString(R.string.auth_number_request));
				
				mApp.showAlert(this, data[0], data[1]);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;	
		switch(id) {
			case DLG_PROGRESS :
					dialog = new ProgressDialog(this);
					((ProgressDialog)dialog).setMessage(getText(R.string.auth_loading));
					((ProgressDialog)dialog).setIndeterminate(true);				
				break;			
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	private void onClickAuthNumber()
	{
		String sPhoneNumber = mEditPhone.getText().toString();

		// Only a minimum length of 11 is enforced, so longer input passes.
		if (sPhoneNumber.length() < PHONE_NUMBER_LENGTH) {
			mApp.showToast(this, R.string.auth_number_request_fail);
		} else {
			// The button is locked and the countdown started before the request is sent.
			// onAuthNumber does not stop the countdown, so it runs for the full period whatever
			// the reply.
			setBtnEnable(mBtnNumber, false);
			m_hCheckTime.sendEmptyMessageDelayed(0, 1000);

			showDialog(DLG_PROGRESS);
			mEditAuth.requestFocus();
			mHttp.send(Procedure.APP_AUTH_NUMBER1, "phone=" + sPhoneNumber);
		}
	}
	
	private void onClickAuthRequest()
	{
		String sPhoneNumber = mEditPhone.getText().toString();
		String sAuthNumber = mEditAuth.getText().toString();
		
		// The code must be exactly 4 characters, while the phone field is sent as it stands.
		if (sAuthNumber.length() != AUTH_NUMBER_LENGTH) {
			mApp.showToast(this, R.string.auth_request_fail);
		} else {
			showDialog(DLG_PROGRESS);
			mHttp.send(Procedure.APP_AUTH_REQUEST1, "phone=" + sPhoneNumber, "authnum=" + sAuthNumber);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_auth_number:
				onClickAuthNumber();
				break;
			case R.id.btn_auth_request:
				onClickAuthRequest();
				break;
		}
	}
	
	public void setBtnEnable(Button cBtn, boolean bEnable)
	{
		cBtn.setEnabled(bEnable);
	}
	
	public void setBtnText(Button cBtn, String sText)
	{
		cBtn.setText(sText);
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back does not finish this screen; it opens AppManager's exit prompt instead.
		mApp.showAppExit(this);
	}
}
