/*
 * Drives phone sign-up from a fresh install through a Host: the welcome pager, the Auth screen's
 * inputs and countdown, its SMS receiver, and what a successful sign-in stores. Each test builds a
 * new Host, which resets the app's singletons and the StubServer, so no state carries over between
 * tests. Server replies arrive on background threads, so checks that depend on them go through
 * waitFor. Clicks handled on the main thread are checked at once or after settle.
 */
package com.daltalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.daltalia.host.Host;
import com.daltalia.manager.SQLiteManager;
import com.daltalia.tab.TabMain;
import com.daltalia.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Welcome pages and phone sign-up, from a new install. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	/**
	 * Eleven digits long. The stub server records the SMS and code it sends to this number, and
	 * lastSms and lastAuthCode read them back.
	 */
	private static final String PHONE = "13912345678";
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void welcomePagesEndWithAgreeWhichIsRemembered() {
		Host host = new Host();
		// start already runs settle, so the activity returned is the one Intro forwarded to, not
		// Intro itself.
		Welcome welcome = (Welcome) host.start(Intro.class);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager);
		// Seven pages: index 1 must show the second dot drawable, and on the last page (index 6)
		// the whole dot row is hidden so only Agree remains.
		assertEquals(7, pager.getAdapter().getCount());
		ImageView dot = (ImageView) welcome.findViewById(R.id.iv_dot);
		pager.setCurrentItem(1, false);
		assertEquals(R.drawable.ic_dot2, shadowOf(dot.getDrawable()).getCreatedFromResId());
		pager.setCurrentItem(6, false);
		assertEquals(View.GONE, welcome.findViewById(R.id.lly_dot).getVisibility());
		welcome.findViewById(R.id.btn_agree).performClick();
		host.settle();
		assertTrue(host.top() instanceof Auth);

		// The agreement is stored, so a second start from Intro goes straight to Auth. find
		// searches the whole stack, so null means Welcome was never pushed at all.
		host.start(Intro.class);
		assertTrue(host.top() instanceof Auth);
		assertTrue(host.find(Welcome.class) == null);
	}

	@Test
	public void signUpBySmsCodeStoresTheSignInAndLogsIn() {
		Host host = new Host();
		Auth auth = newUserOnAuth(host);
		((EditText) auth.findViewById(R.id.et_phone_number)).setText(PHONE);
		Button request = (Button) auth.findViewById(R.id.btn_auth_number);
		request.performClick();
		// Both the SMS record on the stub server and a dialog from the app must appear before the
		// countdown can be checked.
		assertTrue(host.waitFor(() -> StubServer.lastSms(PHONE) != null && ShadowAlertDialog.getLatestAlertDialog() != null));
		assertFalse(request.isEnabled());
		// One second of main-looper time makes one tick, so the label reads 59 from
		// auth_limit_count.
		host.advance(java.time.Duration.ofSeconds(1));
		assertEquals(String.format(app.getString(R.string.auth_limit_count), 59), request.getText().toString());

		// Feeds back the exact SMS the server sent, so the receiver must pull the code out of it
		// into the code field.
		host.smsReceived("10690000", StubServer.lastSms(PHONE));
		EditText code = (EditText) auth.findViewById(R.id.et_auth_number);
		assertEquals(StubServer.lastAuthCode(PHONE), code.getText().toString());
		auth.findViewById(R.id.btn_auth_request).performClick();
		assertTrue(host.waitFor(() -> host.top() instanceof TabMain));
		// The stored row holds the phone under CHP, this device's code from Util.getAuthCode, and
		// a non-empty AUTH_NUM from the server.
		SQLiteManager stored = SQLiteManager.getInstance(app);
		assertEquals(PHONE, stored.find("CHP"));
		assertEquals(Util.getAuthCode(app), stored.find("AUTH_CODE"));
		assertTrue(stored.find("AUTH_NUM").length() > 0);
	}

	@Test
	public void inputChecksAndAWrongCode() {
		Host host = new Host();
		Auth auth = newUserOnAuth(host);
		EditText phone = (EditText) auth.findViewById(R.id.et_phone_number);
		EditText code = (EditText) auth.findViewById(R.id.et_auth_number);
		Button request = (Button) auth.findViewById(R.id.btn_auth_number);
		// Seven digits fail the local phone check: only a toast appears, and the button stays
		// enabled because no countdown starts.
		phone.setText("1391234");
		request.performClick();
		assertEquals(app.getString(R.string.auth_number_request_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(request.isEnabled());

		phone.setText(PHONE);
		// A two-digit code is refused locally, before any request is sent.
		code.setText("12");
		auth.findViewById(R.id.btn_auth_request).performClick();
		assertEquals(app.getString(R.string.auth_request_fail), ShadowToast.getTextOfLatestToast());

		request.performClick();
		assertTrue(host.waitFor(() -> StubServer.lastSms(PHONE) != null));
		String right = StubServer.lastAuthCode(PHONE);
		// Twenty seconds in, the countdown is still running when the wrong code is sent.
		host.advance(java.time.Duration.ofSeconds(20));
		// Picks a code that is certain to differ from the one issued.
		code.setText(right.equals("0000") ? "1111" : "0000");
		auth.findViewById(R.id.btn_auth_request).performClick();
		// The server's refusal stops the countdown early and restores the button's original label.
		// The app stays on Auth with a dialog shown and nothing stored.
		assertTrue(host.waitFor(() -> request.isEnabled()));
		assertEquals(app.getString(R.string.auth_number_request), request.getText().toString());
		assertTrue(host.top() == auth);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refused.isShowing());
		assertEquals("", SQLiteManager.getInstance(app).find("AUTH_NUM"));
		// A new request counts down from the start again.
		request.performClick();
		host.advance(java.time.Duration.ofSeconds(1));
		assertEquals(String.format(app.getString(R.string.auth_limit_count), 59), request.getText().toString());
	}

	@Test
	public void onlyTheServersSmsFillsTheCode() {
		Host host = new Host();
		Auth auth = newUserOnAuth(host);
		EditText code = (EditText) auth.findViewById(R.id.et_auth_number);
		// None of these three bodies may fill the code field. The assert message names the body
		// that failed.
		for (String sms : new String[] { "您的验证码是[1234]，请勿泄露【代驾叫车】", "欢迎使用代驾叫车，您的验证码是[1234]", "欢迎使用[123]】" }) {
			host.smsReceived("10690000", sms);
			assertEquals(sms, "", code.getText().toString());
		}
		// This body fills the field with the bracketed digits.
		host.smsReceived("10690000", "欢迎使用，验证码[4321]】");
		assertEquals("4321", code.getText().toString());
		// Leaving the app from here lets go of the SMS receiver.
		host.back();
		// Confirms the exit prompt the back key raised, so Auth is destroyed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(auth.isDestroyed());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver == auth.SmsBroadcast));
	}

	/**
	 * Sets the welcome flag before Intro starts, so Intro skips the pager. It waits because Intro
	 * only moves on after server replies.
	 */
	private Auth newUserOnAuth(Host host) {
		com.daltalia.manager.ConfigManager.getInstance(app).set(R.string.key_app_welcome, true);
		host.start(Intro.class);
		assertTrue(host.waitFor(() -> host.top() instanceof Auth));
		return (Auth) host.top();
	}
}
