// Stand-in for the WeChat SDK (old com.tencent.mm.sdk.openapi layout) WXAPIFactory. WeChat is
// another program, so the IWXAPI made here talks to no one: sendReq only records the request
// (getLastSentReq() reads it), and handleIntent turns an intent carrying the int extra
// "_wxapi_baseresp_errcode" (as WeChat sends back; "_wxapi_baseresp_transaction" optional) into a
// BaseResp for the handler's onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
	static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
	static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";

	private static BaseReq sLastSentReq;

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInApi();
	}

	/**
	 * The last request any IWXAPI sent, or null.
	 */
	public static synchronized BaseReq getLastSentReq() {
		return sLastSentReq;
	}

	static synchronized void recordSentReq(BaseReq req) {
		sLastSentReq = req;
	}

	private static class StandInApi implements IWXAPI {

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			recordSentReq(req);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) return false;
			BaseResp resp = new BaseResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_COMM);
			if (intent.hasExtra(EXTRA_TRANSACTION)) resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			if (handler != null) handler.onResp(resp);
			return true;
		}
	}
}
