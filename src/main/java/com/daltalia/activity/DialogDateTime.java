/*
 * Dialog that lets the user pick a date and a time and returns them as text. The SETTIME extra, in
 * the form yyyy-MM-dd HH:mm, seeds a Calendar. Both pickers write their changes into that
 * Calendar, and the date and time buttons switch which picker is visible. OK formats the Calendar
 * back into the same pattern and returns it under SETTIME with RESULT_OK.
 */
package com.daltalia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DialogDateTime extends BaseActivity implements View.OnClickListener, DatePicker.OnDateChangedListener,
		TimePicker.OnTimeChangedListener {
	String mSetTime;
	/**
	 * The single source of the chosen moment: both picker listeners write to it and onResult reads
	 * it.
	 */
	Calendar mCalendar;
	DatePicker mDatePicker;
	TimePicker mTimePicker;
	SimpleDateFormat mDateFormat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_date_time_picker);
		onInit();
	}

	public void onInit() {
		// 데리타 얻기
		getData();

		// 콘트롤 초기화
		onInitCtrl();
	}

	/**
	 * 콘트롤 초기화
	 */
	private void onInitCtrl() {
		mCalendar = Calendar.getInstance();
		// The same pattern parses the input and formats the result, so the two always share one
		// format.
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// A missing extra (null) or text that does not parse leaves the calendar at the current
		// time.
		try {
			Date date = mDateFormat.parse(mSetTime);
			mCalendar.setTime(date);
		} catch (ParseException | NullPointerException e) {

		}
		mDatePicker = (DatePicker) findViewById(R.id.datepicker);
		mTimePicker = (TimePicker) findViewById(R.id.timepicker);
		// 날자선택 디스플레이
		mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH), this);
		// 시간선택 디스플레이
		mTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
		// Registered after the hour and minute are seeded, so those seeding calls do not reach
		// onTimeChanged.
		mTimePicker.setOnTimeChangedListener(this);
		// A 24-hour display matches the HH field of the format.
		mTimePicker.setIs24HourView(true);

		findViewById(R.id.btnsetdate).setOnClickListener(this);
		findViewById(R.id.btnsettime).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	/**
	 * 전달받은 변수 얻기
	 */
	public void getData() {
		mSetTime = getIntent().getStringExtra("SETTIME");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btnsetdate:
			// The disabled button marks which picker is showing; the two buttons swap states.
			findViewById(R.id.btnsetdate).setEnabled(false);
			findViewById(R.id.btnsettime).setEnabled(true);
			mDatePicker.setVisibility(View.VISIBLE);
			mTimePicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.btnsettime:
			findViewById(R.id.btnsetdate).setEnabled(true);
			findViewById(R.id.btnsettime).setEnabled(false);
			mDatePicker.setVisibility(View.INVISIBLE);
			mTimePicker.setVisibility(View.VISIBLE);
			break;

		case R.id.btn_ok:
			onResult();
			break;
		}
	}

	public void onResult() {
		// The format has no seconds, so seconds and milliseconds in the calendar are dropped from
		// the result.
		Date date = mCalendar.getTime();
		String SetDate = mDateFormat.format(date);

		Intent intent = new Intent();
		intent.putExtra("SETTIME", SetDate);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * 날자리변시 실행
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Keeps the current hour and minute; monthOfYear is zero-based, the same as
		// Calendar.MONTH.
		mCalendar.set(year, monthOfYear, dayOfMonth, mCalendar.get(Calendar.HOUR_OF_DAY),
				mCalendar.get(Calendar.MINUTE));
	}

	/**
	 * 시간리변시 실행
	 */
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Keeps the current date and replaces only the hour and minute.
		mCalendar.set(
				mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH),
				hourOfDay, minute);
	}
}
