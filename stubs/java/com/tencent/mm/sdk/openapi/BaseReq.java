// Stand-in for the WeChat SDK (old com.tencent.mm.sdk.openapi layout) BaseReq: a request to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
