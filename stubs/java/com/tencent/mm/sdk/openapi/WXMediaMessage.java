// Stand-in for the WeChat SDK (old com.tencent.mm.sdk.openapi layout) WXMediaMessage: a message to
// share, carrying one media object such as a WXTextObject.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	/**
	 * What a WXMediaMessage can carry.
	 */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String description;
}
