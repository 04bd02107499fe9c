/*
 * Shows a pushed message as a dialog over the lock screen, clears its notification, and on
 * confirmation opens the app's Intro screen. onCreate reads the "MSG" text and "key" id from the
 * starting intent and cancels the notification with that id. The first onResume then shows a
 * dialog that only its buttons can close. OK launches the app and finishes; cancel or back only
 * finishes.
 */
package com.daltalia.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.daltalia.activity.R;
import com.daltalia.manager.AppManager;
import com.daltalia.manager.ObjectManager;

public class PushActivity extends Activity {

	static final private String TAG = PushActivity.class.getSimpleName();

	/**
	 * The launch-intent check and the Intro class name are both built from this package.
	 */
	final public String APP_PACKAGE = "com.daltalia.activity";

	AppManager mApp;
	ObjectManager mObj;

	String mMsg = "";
	/**
	 * Id of the notification to cancel; stays 0 when the intent has no "key" extra.
	 */
	int mKey = 0;
	
	/**
	 * Set on the first onResume, so later resumes of this instance do not stack a second dialog.
	 */
	boolean bCreate = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = AppManager.getInstance();
		mObj = ObjectManager.getInstance();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);// 잠금 화면 띄워도 실행 되도록
		this.onInit();
	}
	
	public void onInit(){
		onSetData();
	}
	private void onSetData(){
		try{
			Intent i = getIntent();
			mMsg = i.getStringExtra("MSG");
			// PushManager puts its NOTIFICATION_ID here, so the cancel below removes the
			// status-bar entry it posted.
			mKey = i.getIntExtra("key", 0);
			cancelNotification(mKey);
		} catch (Exception e){
			Log.e(TAG,"onSetData ==> Intent Exception!!!",e.getCause());
		}
	}
	
	public void cancelNotification(int key) {
		NotificationManager notifi = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notifi.cancel(key);
	}

	@Override
	protected void onResume(){
		if(!bCreate){
			bCreate = true;
			onShowDialog();	
		}		
		super.onResume();
	}
	
	private void onShowDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(mMsg);
		// Touching outside or pressing back does not dismiss it, so the user must pick one of the
		// two buttons.
		alert.setCancelable(false);
		alert.setPositiveButton(getString(R.string.push_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onStartApp();
			}
		});
		alert.setNegativeButton(getString(R.string.push_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alert.create().show();
	}

	public void onStartApp() {
		// Used only as a presence check: with no launch intent for the package, nothing starts and
		// this activity stays open.
		Intent i = getPackageManager().getLaunchIntentForPackage(APP_PACKAGE);
		if (i != null) {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			mainIntent.setClassName(APP_PACKAGE, APP_PACKAGE + ".Intro");
			// While AppManager reports the app not exited, NEW_TASK with RESET_TASK_IF_NEEDED
			// brings its existing task forward; otherwise Intro starts with no flags in this
			// activity's task.
			if (mApp.isExit() == false) {
				mainIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}
			startActivity(mainIntent);
			finish();
		}
	}

	@Override
   public void onBackPressed() {  
		finish();
   }
}
