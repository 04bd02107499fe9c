/*
 * Share screen where each of three panels picks an SmsType. Only Sms1 acts: it opens the messaging
 * app with the share text prefilled.
 */
package com.daltalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tencent.mm.sdk.openapi.IWXAPI;

public class ShareActivity extends BaseActivity  implements View.OnClickListener{
	
	IWXAPI mApi;
	
	/**
	 * One value per share panel, mapped to its panel in onClick.
	 */
	enum SmsType{
		Sms1,
		Sms2,
		Sms3,
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_share);
		init();
	}

	private void init() {
		findViewById(R.id.linearLayout1).setOnClickListener(this);
		findViewById(R.id.linearLayout2).setOnClickListener(this);
		findViewById(R.id.linearLayout3).setOnClickListener(this);		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.linearLayout1: onSendSms(SmsType.Sms1); break;
		case R.id.linearLayout2: onSendSms(SmsType.Sms2); break;
		case R.id.linearLayout3: onSendSms(SmsType.Sms3); break;
		}		
	}

	private void onSendSms(SmsType type) {
		
		switch(type){
		case Sms1:
			// The mms-sms type targets the system messaging app, which reads the prefilled text
			// from the sms_body extra.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setType("vnd.android-dir/mms-sms");
			intent.putExtra("sms_body", getString(R.string.share_sms_message));
			startActivity(intent);
			break;
		
		
		case Sms2:
			break;
		case Sms3:
			break;
		}
	}

}
