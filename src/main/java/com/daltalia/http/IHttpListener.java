/*
 * Receive callback contract; its constant field makes the shared HttpManager singleton.
 */
package com.daltalia.http;

import android.os.Message;

public interface IHttpListener {
	public HttpManager mHttp = HttpManager.getInstance();

	public void onReceive(Message msg, Procedure proc);
	
}
