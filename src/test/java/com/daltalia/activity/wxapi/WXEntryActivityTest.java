/*
 * Exercises the Share tab, whose screen is WXEntryActivity, and the answers WeChat sends back to
 * that activity. The first test reaches the tab through a signed-in TabMain and waits until
 * ObjectManager holds the share body. It then checks what each of the four rows does: an SMS
 * composer intent, a chat or Moments request read back through WXAPIFactory.getLastSentReq, and
 * the QR code viewer. The second test starts the activity with each response code, as WeChat
 * would, and expects it to close with the matching toast or none.
 */
package com.daltalia.activity.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltalia.activity.ImageViewerActivity;
import com.daltalia.activity.R;
import com.daltalia.host.Host;
import com.daltalia.manager.ObjectManager;
import com.daltalia.tab.TabControl;
import com.daltalia.tab.TabMain;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Share tab, and WeChat's answers to its requests. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
	/**
	 * The share body the stub server supplies. Every channel must carry it unchanged.
	 */
	private static final String TEXT = "我在用代驾叫车，喝酒不开车，一键叫代驾司机，安全到家。下载地址：https://api.example:8060/page/share";

	/**
	 * Reads back the last request the WeChat API was asked to send.
	 */
	private static SendMessageToWX.Req sent() {
		return (SendMessageToWX.Req) WXAPIFactory.getLastSentReq();
	}

	@Test
	public void theShareTextGoesToSmsWeChatChatAndMomentsAndTheQrCodeShows() {
		Host host = new Host();
		TabMain tabs = (TabMain) host.signedIn("13900005791");
		// Child 3 is the Share tab, in the same tab order TabMainTest checks.
		tabs.getTabHost().getTabWidget().getChildAt(3).performClick();
		host.settle();
		// Two levels down: the tab's TabControl, then that TabControl's current screen.
		Activity share = ((TabControl) tabs.getCurrentActivity()).getCurrentActivity();
		assertTrue(host.waitFor(() -> ObjectManager.getInstance().Share.getBody().length() > 0));

		share.findViewById(R.id.linearLayout1).performClick();
		host.settle();
		Intent sms = host.external.get(0);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(TEXT, sms.getStringExtra("sms_body"));
		share.findViewById(R.id.linearLayout2).performClick();
		// A chat share carries the text in a WXTextObject, while a Moments share puts it in the
		// message description.
		assertEquals(SendMessageToWX.Req.WXSceneSession, sent().scene);
		assertEquals(TEXT, ((WXTextObject) sent().message.mediaObject).text);
		share.findViewById(R.id.linearLayout3).performClick();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent().scene);
		assertEquals(TEXT, sent().message.description);

		share.findViewById(R.id.linearLayout4).performClick();
		host.settle();
		// The QR viewer opens above the tabs, and its left title button returns to them.
		ImageViewerActivity qr = (ImageViewerActivity) host.top();
		assertEquals("二维码", ((TextView) qr.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(R.drawable.ic_qrcode, shadowOf(((ImageView) qr.findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId());
		qr.findViewById(R.id.titlebar_panel_left).performClick();
		host.settle();
		assertEquals(tabs, host.top());
	}

	@Test
	public void eachWeChatAnswerClosesTheScreenWithItsToast() {
		Host host = new Host();
		int[] codes = { BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED,
				BaseResp.ErrCode.ERR_UNSUPPORT, BaseResp.ErrCode.ERR_COMM, -3 };
		// Pairs with codes by index. A 0 means no toast may appear.
		int[] toasts = { R.string.share_ok, R.string.share_cancel, R.string.share_authdeny, 0, 0, 0 };
		for (int i = 0; i < codes.length; i++) {
			// Clears earlier toasts so the null check sees only this answer.
			ShadowToast.reset();
			Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
			answer.putExtra("_wxapi_baseresp_errcode", codes[i]);
			host.start(answer);
			// Each answer must finish the activity, so none stays on the stack.
			assertNull(host.find(WXEntryActivity.class));
			if (toasts[i] == 0) {
				assertNull(ShadowToast.getTextOfLatestToast());
			} else {
				assertEquals(RuntimeEnvironment.getApplication().getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			}
		}
	}
}
