// Stand-in for the WeChat SDK (old com.tencent.mm.sdk.openapi layout) WXTextObject: a text to share.
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
