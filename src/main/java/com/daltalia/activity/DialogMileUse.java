/*
 * Dialog for entering how much of the mileage balance to spend. SUMMILE gives the balance in
 * hundredths, and the typed amount is scaled to the same unit. Input is rejected if it is empty,
 * has more than two decimals, or is more than the balance. Otherwise the amount is returned under
 * USEMILE with RESULT_OK.
 */
package com.daltalia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltalia.util.Util;

public class DialogMileUse extends BaseActivity implements View.OnClickListener {
	/**
	 * Balance in hundredths, the same unit as nMoney in onUseMile.
	 */
	int mSumMile = 0;
	int mUseMile = 0;
	
	TextView mTvSumMile;
	EditText mEtUseMile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_mile_use);
		onInit();
	}

	public void onInit() {
		// 리용가능한 봉사비표 얻기
		onGetData();

		// 콘트롤 초기화
		onInitCtrl();
	}

	public void onGetData() {
		mSumMile = getIntent().getIntExtra("SUMMILE", 0);
	}

	private void onInitCtrl() {
		mTvSumMile = (TextView) findViewById(R.id.tv_sum_mile);
		mEtUseMile = (EditText) findViewById(R.id.et_use_mile);

		mTvSumMile.setText(String.format(getString(R.string.sum_mile_point), Util.formatMoney(mSumMile)));

		findViewById(R.id.iv_ok).setOnClickListener(this);
		findViewById(R.id.iv_cancle).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_ok:
			onUseMile();
			break;

		case R.id.iv_cancle:
			finish();
			break;
		}
	}

	private void onUseMile() {
		String money = mEtUseMile.getText().toString();

		// Empty input, or input made only of dots such as ".", is rejected.
		if (money.replace(".", "").length() == 0) {
			Toast.makeText(this, getString(R.string.mile_failure1), Toast.LENGTH_SHORT).show();
		} else {
			// Limits decimals by length: for "12.345", 6 minus 2 is 4, which is more than 2 plus
			// 1, so it is rejected; "12.34" gives 3, which passes. A leading dot has index 0 and
			// skips this check.
			int nSosu = money.indexOf(".");
			// 소수점 아래 두 자리까지만 허용
			if (nSosu > 0 && (money.length() - 2) > (nSosu + 1)) {
				Toast.makeText(this, getString(R.string.mile_failure2), Toast.LENGTH_SHORT).show();
			} else {
				// The entered value is converted to hundredths. For example, "12.5" × 100 becomes
				// 1250; rounding keeps "2.10" (209.99998 as a float) at 210.
				int nMoney = Math.round(Float.valueOf(money) * 100);
				// Amounts above the balance are rejected; an amount equal to the balance is
				// allowed.
				if (mSumMile < nMoney) {
					Toast.makeText(this, getString(R.string.mile_failure3), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					// Returned in hundredths, so an input of 12.5 gives 1250.
					intent.putExtra("USEMILE", nMoney);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}
	}
}
