/*
 * Shows and edits the logged-in customer's profile: phone, mileage balance, car number and model,
 * gender, and which pay options are marked. Each time the screen resumes, it registers itself as
 * the HTTP listener and requests the customer record. onReceive sends each reply to a handler by
 * procedure. The get handler fills the views from the shared mObj.Login object. The save row sends
 * the chosen gender and the typed car fields back with the customer id.
 */
package com.daltalia.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltalia.http.IHttpListener;
import com.daltalia.http.Procedure;
import com.daltalia.util.Util;

public class CustomerDetail extends BaseActivity implements IHttpListener, View.OnClickListener {
	TextView mTvChp;
	TextView mTvMile;
	EditText mEtCarNum, mEtCarModel;
	/**
	 * Stays 0 until the record loads or a gender row is tapped; 1 and 2 match the two gender rows,
	 * and the value is sent unchanged on save.
	 */
	int mGender;

	ImageView mIvSextype1;
	ImageView mIvSextype2;

	ImageView mIvPaytype1;
	ImageView mIvPaytype2;
	ImageView mIvPaytype3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_detail);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText(R.string.customer_info);

		findViewById(R.id.titlebar_panel_left).setOnClickListener(this);
		findViewById(R.id.titlebar_panel_right).setVisibility(View.INVISIBLE);

		mTvChp = (TextView) findViewById(R.id.tv_chp);
		mTvMile = (TextView) findViewById(R.id.tv_mile);
		mEtCarNum = (EditText) findViewById(R.id.et_carnum);
		mEtCarModel = (EditText) findViewById(R.id.et_carmodel);

		mIvSextype1 = (ImageView) findViewById(R.id.iv_sextype1);
		mIvSextype2 = (ImageView) findViewById(R.id.iv_sextype2);
		mIvPaytype1 = (ImageView) findViewById(R.id.iv_paytype1);
		mIvPaytype2 = (ImageView) findViewById(R.id.iv_paytype2);
		mIvPaytype3 = (ImageView) findViewById(R.id.iv_paytype3);

		// The first pay icon is always selected; the second and third follow the mileage balance
		// and the after-pay flag.
		mIvPaytype1.setSelected(true);
		mIvPaytype2.setSelected(false);
		mIvPaytype3.setSelected(false);

		mIvSextype1.setSelected(false);
		mIvSextype2.setSelected(false);

		findViewById(R.id.lly_sextype1).setOnClickListener(this);
		findViewById(R.id.lly_sextype2).setOnClickListener(this);
		findViewById(R.id.lly_save).setOnClickListener(this);

		// Set from the login data already held, so the icons are right before the server reply
		// arrives; onRecvCustomerGet repeats the same two lines.
		mIvPaytype2.setSelected(mObj.Login.MILE > 0);
		mIvPaytype3.setSelected(mObj.Login.USEAFTERPAY);

	}

	@Override
	protected void onResume() {
		// Registered on every resume so replies on the shared HTTP client are dispatched to this
		// screen's onReceive.
		mApp.setHttpListener(this);
		// Reloads each time the screen becomes visible, so car fields that were typed but not
		// saved are overwritten.
		sendCustomerGet();
		super.onResume();
	}

	private void sendCustomerGet() {
		showProgress();

		mHttp.send(Procedure.APP_CUSTOMER_GET2, "id=" + mObj.Login.ID);
	}

	private void sendCustomerSet() {
		showProgress();

		mHttp.send(Procedure.APP_CUSTOMER_SET, "id=" + mObj.Login.ID, "gender=" + mGender,
				"carnum=" + mEtCarNum.getText().toString(), "carmodel=" + mEtCarModel.getText().toString());
	}

	@Override
	public void onReceive(Message msg, Procedure proc) {
		switch (proc) {
		case APP_CUSTOMER_GET2:
			onRecvCustomerGet(msg);
			break;
		case APP_CUSTOMER_SET:
			onRecvCustomerSet(msg);
			break;
		// Hides the progress shown by either request before reporting the error.
		case EXCEPTION:
			hideProgress();
			mApp.showException(this, (String) msg.obj);
			break;
		}
	}

	private void onRecvCustomerSet(Message msg) {
		hideProgress();

		// The reply object is cast to a String and shown as is.
		showToast((String) msg.obj);
	}

	private void onRecvCustomerGet(Message msg) {
		hideProgress();

		// Values are read from mObj.Login, not from msg.
		mTvChp.setText(Util.formatTelNumber(mObj.Login.Phone));
		mTvMile.setText(String.format(getString(R.string.money_cost), Util.formatMoney(mObj.Login.MILE)));
		mEtCarNum.setText(mObj.Login.CARNUM);
		mEtCarModel.setText(mObj.Login.CARMODEL);

		// A gender other than 1 or 2, such as 0, leaves both icons unselected.
		mGender = mObj.Login.GENDER;
		mIvSextype1.setSelected(mGender == 1);
		mIvSextype2.setSelected(mGender == 2);

		mIvPaytype2.setSelected(mObj.Login.MILE > 0 ? true : false);
		mIvPaytype3.setSelected(mObj.Login.USEAFTERPAY);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lly_sextype1:
			onSetGender(1);
			break;
		case R.id.lly_sextype2:
			onSetGender(2);
			break;

		case R.id.lly_save:
			sendCustomerSet();
			break;

		case R.id.titlebar_panel_left:
			// Back switches to the home tab through the application object instead of finishing
			// this activity.
			mApp.onTabChange(HomeActivity.class.getSimpleName());
			break;
		}
	}

	public void onSetGender(int gender) {
		mGender = gender;

		mIvSextype1.setSelected(false);
		mIvSextype2.setSelected(false);

		// Any value other than 1 selects the second icon.
		if (gender == 1)
			mIvSextype1.setSelected(true);
		else
			mIvSextype2.setSelected(true);
	}

}
