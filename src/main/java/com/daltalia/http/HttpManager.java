/*
 * Lazily created singleton that builds URLs for a Procedure through SendManager.get and runs them
 * with a TaskManager. It passes each result back through a Handler to ReceiveManager.recv.
 */
package com.daltalia.http;

import android.os.Handler;
import android.os.Message;

import java.net.URL;

public class HttpManager {
	private static HttpManager instance;
	private ReceiveManager receive;
	private SendManager send;

	public static HttpManager getInstance() {
		// The check is unsynchronized; the thread that calls this first creates and initializes
		// the instance.
		if (instance == null) {
			instance = new HttpManager();
			instance.init();
		}
		return instance;
	}

	private void init() {
		this.receive = ReceiveManager.getInstance();
		this.send = SendManager.getInstance();
	}

	public URL get(Procedure proc, String... params) {
		return this.send.get(proc, params);
	}

	public void send(Procedure proc) {
		this.exec(proc, this.get(proc));
	}

	public void send(Procedure proc, String... params) {
		this.exec(proc, this.get(proc, params));
	}

	/**
	 * URLs passed directly skip SendManager.
	 */
	public void send(Procedure proc, URL... urls) {
		this.exec(proc, urls);
	}

	private void exec(Procedure proc, URL... urls) {
		new TaskManager(proc, handler).execute(urls);
	}

	// Hands task results to the receive manager; msg.what is the Procedure ordinal
	private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Runs on the Looper of the thread that created the singleton, because the
					// Handler was built without one; msg.obj is cast to the response text.
					Procedure proc =  Procedure.values()[msg.what];
					receive.recv(proc, (String)msg.obj);
				}
	};
	
}
