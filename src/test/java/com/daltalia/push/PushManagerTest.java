package com.daltalia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.daltalia.activity.R;
import com.daltalia.host.Host;
import com.daltalia.tab.TabControl;
import com.daltalia.tab.TabMain;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Push notices: the service an order starts, its poll, notices and stop notice. */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
	/**
	 * The same phone names the customer whose pushes StubServer.stopPush ends.
	 */
	private static final String PHONE = "13900003579";
	private final Host host = new Host();
	/**
	 * Set by signIn, so quickCall and the tests need signIn first.
	 */
	private TabMain tabs;

	/** A quick call from the home tab, as the customer places it; returns the order id. */
	private int quickCall() {
		tabs.getTabHost().getTabWidget().getChildAt(0).performClick();
		host.settle();
		((TabControl) tabs.getCurrentActivity()).getCurrentActivity().findViewById(R.id.btn_call_simple).performClick();
		host.settle();
		Activity dialog = host.top();
		// The confirm button is pressed only once the summary text has been filled in.
		host.waitFor(() -> ((TextView) dialog.findViewById(R.id.tv_summile)).getText().length() > 0);
		// Cleared so the toast read below can only be this order's.
		ShadowToast.reset();
		dialog.findViewById(R.id.iv_ok).performClick();
		host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		host.advance(Duration.ofSeconds(4));
		// Every non-digit is stripped, so a toast whose only digits are 42 gives order 42.
		return Integer.parseInt(ShadowToast.getTextOfLatestToast().replaceAll("\\D", ""));
	}

	private void signIn() {
		tabs = (TabMain) host.signedIn(PHONE);
		host.gpsFix(31.2317, 121.4726, 20);
	}

	/** A minute passes: the next poll; returns the notice shown, or null. */
	private PushActivity poll() {
		// One minute is one poll; if no PushActivity comes to the top, null is returned.
		host.advance(Duration.ofSeconds(60));
		host.waitFor(() -> host.top() instanceof PushActivity);
		return host.top() instanceof PushActivity ? (PushActivity) host.top() : null;
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void close(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		host.settle();
	}

	@Test
	public void anOrderNoticeOpensTheApp() {
		signIn();
		int order = quickCall();
		assertNotNull(host.service(PushManager.class));
		StubServer.assign(order, 1001);
		PushActivity notice = poll();
		assertNotNull(notice);
		assertEquals("代驾司机王建国（工号1001）已接单，正在赶来，请稍候", message());
		// The notice carries Short.MAX_VALUE under "key".
		assertEquals(Short.MAX_VALUE, notice.getIntent().getIntExtra("key", 0));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size()); // taken off the status bar once shown
		close(AlertDialog.BUTTON_POSITIVE);
		// The positive button opens a new TabMain, not the one signed in.
		assertTrue(host.waitFor(() -> host.top() instanceof TabMain && host.top() != tabs));
	}

	@Test
	public void aStartReplyThatCannotBeReadStillStartsThePoll() {
		signIn();
		quickCall();
		PushManager push = host.service(PushManager.class);
		// The scheduled poll is removed first, so a poll found afterwards can only come from
		// handling this reply.
		push.mSendHandler.removeMessages(push.PUSH_HANDLER_WHAT);
		// An HTML error page stands where the start reply is expected.
		push.mRecvHandler.obtainMessage(1, "<html>502 Bad Gateway</html>").sendToTarget();
		host.settle();
		assertTrue(push.mSendHandler.hasMessages(push.PUSH_HANDLER_WHAT));
	}

	@Test
	public void noticesShowOnceAndEachStopNoticeStopsTheService() {
		signIn();
		int order = quickCall();
		StubServer.assign(order, 1001);
		assertNotNull(poll());
		close(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(tabs, host.top()); // the order's own notice, queued before the service started, is not shown
		StubServer.setOrderState(order, 5);
		assertNotNull(poll());
		assertEquals("代驾司机王建国已开始为您服务", message());
		close(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(tabs, host.top()); // nor the notice already shown
		// After the stop notice, the next poll must end the service.
		StubServer.stopPush(PHONE);
		host.advance(Duration.ofSeconds(60));
		assertTrue(host.waitFor(() -> host.service(PushManager.class) == null));

		quickCall(); // starts the service again
		// A second order restarts the service, and a second stop notice ends it again.
		assertNotNull(host.service(PushManager.class));
		StubServer.stopPush(PHONE);
		host.advance(Duration.ofSeconds(60));
		assertTrue(host.waitFor(() -> host.service(PushManager.class) == null));
	}
}
