/*
 * Background service that polls a push server for this phone's messages and turns them into
 * notifications plus a popup. onCreate resolves the phone number and sends a start request. The
 * start reply (what 1) sets PushID from NEXTID and begins a loop in which sendPushCheck sends
 * lastid and schedules itself again after PUSH_CHECK_TIME through mSendHandler. Check replies
 * (what 0) move PushID forward past each newer message, notify for order types 1 to 5, and stop
 * the service on type 10. PushID is the cursor shared by the sending and receiving sides.
 */
package com.daltalia.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.daltalia.activity.R;
import com.daltalia.http.JsonManager;
import com.daltalia.manager.AppManager;
import com.daltalia.manager.ObjectManager;
import com.daltalia.manager.SQLiteManager;
import com.daltalia.util.Util;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushManager extends Service{

	/**
	 * One fixed id, so each new message replaces the previous notification instead of adding
	 * another; PushActivity cancels by this same id.
	 */
	static final int NOTIFICATION_ID = Short.MAX_VALUE;
	/**
	 * 60 000 ms between polls, also used as the alarm delay.
	 */
	static final int PUSH_CHECK_TIME = 60 * 1000;

	AppManager mApp;
	ObjectManager mData;
	PushHttpManager mHttp;
	SQLiteManager mAuth;
	NotificationManager mNotifi;

	/**
	 * Last message id handled; 0 until the start reply arrives, sent as lastid and compared with
	 * each NEXTID.
	 */
	int PushID;
	String mChp;

	final int PUSH_CUSTOMER_ORDERNEW = 1;
	final int PUSH_CUSTOMER_ORDERBAECHA = 2;
	final int PUSH_CUSTOMER_ORDERRUN = 3;
	final int PUSH_CUSTOMER_ORDERDONE = 4;
	final int PUSH_CUSTOMER_ORDERCANCEL = 5;
	final int PUSH_CUSTOMER_PUSHSTOP = 10;
	
	// ■■■■■ Handler ■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■
	final int PUSH_HANDLER_WHAT = 0;

	/**
	 * Each message runs one poll, which posts the next delayed message, so one poll is pending
	 * until stopService removes it.
	 */
	Handler mSendHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			sendPushCheck();
		}
	};
	/**
	 * msg.what comes from PushTaskManager: 1 for a start reply, 0 for a check reply; msg.obj is
	 * the body, or "" when every retry failed.
	 */
	Handler mRecvHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONArray arr = JsonManager.get((String)msg.obj);
				switch(msg.what){
				case 0:
					onRecvPushCheck(arr);
					break;
				case 1:
					onRecvPushStart(arr);
					// Polling begins only after the start reply has been handled, so the first
					// lastid already carries the server's NEXTID.
					sendPushCheck();
					break;
				}
			} catch (JSONException e) {
				// a start reply that cannot be read still starts the polling
				if (msg.what == 1) sendPushCheck();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		mApp = AppManager.getInstance();
		// Makes mRecvHandler the reply target of the shared PushHttpManager.
		mHttp = PushHttpManager.getInstance(mRecvHandler);
		mData = ObjectManager.getInstance();
		mAuth = SQLiteManager.getInstance(this);
		mNotifi = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		super.onCreate();
		this.onInit();
	}

	public void onInit(){
		getPhoneNum();
		sendPushStart();
	}
	private void getPhoneNum(){
		mChp = Util.getPhoneNumber(this);
		// Numbers shorter than 10 characters fall back to the value stored under "CHP" in
		// SQLiteManager.
		if(mChp.length() < 10)
			mChp = mAuth.find("CHP");
	}
	public void setServiceAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + PUSH_CHECK_TIME, getServiceAlarm());
	}

	public PendingIntent getServiceAlarm() {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			// Polling is started from onCreate, not here; this only asks the system to restart the
			// service if it is killed.
			return START_STICKY;
	}

	// ■■■■■ Send Push ■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■
	private void sendPushStart(){
		mHttp.send(true	
				,"hpnum="+mChp					// 핸드폰번호
				,"intype=" + PUSH_CUSTOMER_ORDERNEW
				);
	}
	private void sendPushCheck(){
		// The lookup is retried on each poll while the number is still short.
		if(mChp.length() < 10){
			Log.e("testPush" , "폰번호 재할당");
			getPhoneNum();
		}

		Log.e("testPush" , "보낸 pushid = " + PushID+ "hpnum = " +mChp);
		mHttp.send(false	
				,"lastid=" + PushID				// 마지막 받은 PushID
				,"hpnum="+mChp					// 핸드폰번호
				,"intype=" + PUSH_CUSTOMER_ORDERNEW
				);

		// The next poll is scheduled whatever the reply turns out to be; only stopService removes
		// it.
		mSendHandler.sendEmptyMessageDelayed(PUSH_HANDLER_WHAT, PUSH_CHECK_TIME);
	}

	// ■■■■■ Recv Push ■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■
	private void onRecvPushStart(JSONArray arr) throws JSONException{
		for(int i = 0; i < arr.length(); i++){
			// With several entries the last NEXTID wins; an empty array leaves PushID unchanged.
			PushID = arr.getJSONObject(i).getInt("NEXTID");
			Log.e("testPush" , "받은 pushid = " + PushID);
		}
	}
	private void onRecvPushCheck(JSONArray arr) throws JSONException{
		for(int i = 0; i < arr.length(); i++){
			Log.e("testPush" , "받은 push 정보 : " + arr.toString());
			JSONObject obj = arr.getJSONObject(i);
			int nextId = obj.getInt("NEXTID");
			int outType = obj.getInt("OUTTYPE");
			obj.getInt("VALUE");
			String msg = obj.getString("MSG");

			// ID 비교
			if(PushID >= nextId) {
				Log.e("PUSH" , "데이터 없음");
				// Stops at the first entry that is not newer, ignoring the rest; e.g. PushID 7
				// with NEXTIDs 8, 9, 7 notifies for 8 and 9, leaves PushID at 9, and stops at 7.
				break;
			}
			else PushID = nextId;

			// 메시지 확인
			Log.e("PUSH" , "msg : " + msg);

			// 메시지 별 처리
			switch(outType){
			// Order types 1 to 5 share one handling: a notification titled with the app name.
			case PUSH_CUSTOMER_ORDERNEW:
			case PUSH_CUSTOMER_ORDERBAECHA:
			case PUSH_CUSTOMER_ORDERRUN:
			case PUSH_CUSTOMER_ORDERDONE:	// 배송 완료 시. 
			case PUSH_CUSTOMER_ORDERCANCEL:	// 주문이 취소되었을 때
				setNotification(getString(R.string.app_name), msg);
				break;
			case PUSH_CUSTOMER_PUSHSTOP:
				// 메시지 발송 종료. 서비스 종료
				stopService();
				break;

			default:
				// 던지는 값 이외에는 처리하지 않음.
				break;
			}
		}
	}
	/**
	 * The pending poll is removed before stopSelf so the handler does not send another request
	 * after the service ends.
	 */
	private void stopService(){
		mSendHandler.removeMessages(PUSH_HANDLER_WHAT);
		stopSelf();
	}

	// =============================== Notification ===============================

	public void setNotification(String title , String msg){
		// 클릭 시 띄울 액티비티
		Intent i = new Intent(this, PushActivity.class);
		// The same key that PushActivity reads to cancel this notification.
		i.putExtra("key", NOTIFICATION_ID);
		i.putExtra("MSG", msg);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras with the latest message.
		PendingIntent intent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// 상태바 세팅
		Notification notification = new Notification(R.drawable.ic_launcher , title, System.currentTimeMillis());
		// Sets the expanded title, text and click target of the status-bar entry.
		notification.setLatestEventInfo(this,title, msg, intent);
		
		// 상태바 뿌리기
		mNotifi.notify(NOTIFICATION_ID,notification);

		// Besides the notification, the popup is opened at once.
		onStartActivity(msg);
	}
	private void onStartActivity(String msg){

		Intent mIntent = new Intent(this,PushActivity.class);
		// NEW_TASK is required to start an activity from a Service context.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mIntent.putExtra("key", NOTIFICATION_ID);
		mIntent.putExtra("MSG", msg);

		PendingIntent sender = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		try {
			// If the PendingIntent was cancelled, the stack trace is printed and no popup shows.
			sender.send();
		} catch (CanceledException e) {
			e.printStackTrace();
		}
	}
}
