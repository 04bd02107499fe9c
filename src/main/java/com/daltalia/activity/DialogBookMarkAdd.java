/*
 * Dialog for entering or editing the memo attached to a bookmarked address. The caller sets the
 * mode as an ordinal in MODE, the address in ADDR and, for ALTER, the current memo in ANOTHER. The
 * add button returns only the typed memo under ANOTHER with RESULT_OK, and cancel closes the
 * dialog with no result set.
 */
package com.daltalia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class DialogBookMarkAdd extends BaseActivity implements View.OnClickListener {
	public enum BookMarkMode {
		ADD, ALTER
	}

	TextView mTvTitle;
	TextView mTvAddr;
	EditText mTvAnother;

	String mAddr;
	String mAnother;

	/**
	 * Default only; getData replaces it from the intent before the controls are set up.
	 */
	BookMarkMode mode = BookMarkMode.ADD;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_bookmark_add);
		onInit();
	}

	/**
	 * getData must run first, because onInitCtrl reads mode, mAddr and mAnother.
	 */
	public void onInit() {
		// 데리터 얻기
		getData();

		// 콘트롤 초기화
		onInitCtrl();
	}

	/**
	 * 콘트롤초기화
	 */
	private void onInitCtrl() {
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mTvAddr = (TextView) findViewById(R.id.tv_addr);
		mTvAnother = (EditText) findViewById(R.id.et_memo);

		findViewById(R.id.btn_add).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);

		mTvTitle.setText(mode == BookMarkMode.ADD ? R.string.bookmark_add_title : R.string.bookmark_alter_title);
		mTvAddr.setText(mAddr);

		if (mode == BookMarkMode.ALTER)
			mTvAnother.setText(mAnother);
	}

	/**
	 * 전달된 데리터 얻기
	 */
	public void getData() {
		Intent intent = getIntent();
		// MODE indexes values(), so it must be 0 for ADD or 1 for ALTER; a missing extra falls
		// back to ADD.
		mode = BookMarkMode.values()[intent.getIntExtra("MODE", BookMarkMode.ADD.ordinal())];
		mAddr = intent.getStringExtra("ADDR");
		if (mode == BookMarkMode.ALTER)
			mAnother = intent.getStringExtra("ANOTHER");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add:
			onResult();
			break;
		case R.id.btn_cancel:
			// No setResult here, so the caller receives RESULT_CANCELED.
			finish();
			break;
		}
	}

	public void onResult() {
		// An empty memo is still returned; the address is not sent back, so the caller must keep
		// track of which bookmark it opened.
		String another = mTvAnother.getText().toString();

		Intent intent = new Intent();
		intent.putExtra("ANOTHER", another);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

}
