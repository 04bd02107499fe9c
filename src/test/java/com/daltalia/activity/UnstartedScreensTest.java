/*
 * Starts Sms, ShareActivity and CallingActivity directly by intent after a stored sign-in. It
 * checks each screen's text and the intents it hands to other apps. Intents without a component
 * are collected in Host.external, so the last entry is the latest one the app sent out.
 */
package com.daltalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.daltalia.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens nothing in the app starts: Sms, ShareActivity, CallingActivity, started by intent. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {

	@Test
	public void smsShareAndCallingScreens() {
		Host host = new Host();
		host.signedIn("13900009135");
		Activity sms = host.start(Sms.class);
		String text = sms.getString(R.string.share_sms_message);
		assertEquals(text, ((TextView) sms.findViewById(R.id.edit_sms)).getText().toString());
		// The send button only shows the coming_soon toast.
		sms.findViewById(R.id.btn_send).performClick();
		assertEquals(sms.getString(R.string.coming_soon), ShadowToast.getTextOfLatestToast());
		// The right title button asks first. Only the positive button produces the ACTION_CALL
		// intent for the tel URI whose number the message ends with.
		sms.findViewById(R.id.titlebar_panel_right).performClick();
		AlertDialog tel = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(tel).getMessage().toString().endsWith("4000000000"));
		tel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent call = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
		// The left title button finishes the screen, and settle destroys it.
		sms.findViewById(R.id.titlebar_panel_left).performClick();
		host.settle();
		assertTrue(sms.isDestroyed());

		Activity share = host.start(ShareActivity.class);
		// After both clicks, the latest outside intent is an SMS composer carrying the same share
		// text the Sms screen shows.
		share.findViewById(R.id.linearLayout1).performClick();
		share.findViewById(R.id.linearLayout2).performClick();
		host.settle();
		Intent composer = host.external.get(host.external.size() - 1);
		assertEquals("vnd.android-dir/mms-sms", composer.getType());
		assertEquals(text, composer.getStringExtra("sms_body"));

		Activity calling = host.start(CallingActivity.class);
		assertEquals(calling, host.top());
		// The text is read from the first child of the content view's root layout.
		android.view.ViewGroup layout = (android.view.ViewGroup) ((android.view.ViewGroup) calling.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("正在呼叫司机…", ((TextView) layout.getChildAt(0)).getText().toString());
	}
}
