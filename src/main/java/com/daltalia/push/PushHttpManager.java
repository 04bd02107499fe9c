/*
 * Singleton that turns query parameters into a push URL through PushSendManager and fetches it on
 * a new PushTaskManager, whose reply goes to the most recently given Handler.
 */
package com.daltalia.push;

import android.os.Handler;

import java.net.URL;

public class PushHttpManager {

	private static PushHttpManager instance;
	
	private PushSendManager send;
	private Handler mHandler;
	
	public static PushHttpManager getInstance(Handler handler){
		if(instance == null){
			instance = new PushHttpManager();
		}
		// Runs on every call, so the last caller's handler receives every later reply.
		instance.init(handler);
		return instance;
	}

	private void init(Handler handler){
		send = PushSendManager.getInstance();
		mHandler = handler;
	}

	public URL getPush(boolean bStart, String... params){
		return send.getPush(bStart,params);
	}
	
	public void send(boolean bStart, String... params){
		URL url = getPush(bStart, params);
		// A new task for each send, since an AsyncTask instance can be executed only once.
		PushTaskManager task = new PushTaskManager(bStart,mHandler);
		task.execute(url);
	}
}
