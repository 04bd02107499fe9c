/*
 * The first test checks that the own-number row shows the device's line number without its country
 * prefix, and that four rows each open a titled web page whose back panel finishes it. It then
 * checks that the mileage row opens MileList. The second test places an order paid partly with
 * mileage and has the stub server assign it and set its state directly, so a bonus is credited. It
 * then checks each mileage row and the balance against the balance the server reports.
 */
package com.daltalia.activity;

import static com.daltalia.activity.RiderCallTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.daltalia.host.Host;
import com.daltalia.http.Procedure;
import com.daltalia.manager.ObjectManager;
import com.daltalia.tab.TabControl;
import com.daltalia.tab.TabMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The Info tab's menu, the mileage list. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	/**
	 * JUnit builds a new test instance for each test, so each test gets a fresh host.
	 */
	private final Host host = new Host();

	private Activity infoTab(String phone) {
		TabMain tabs = (TabMain) host.signedIn(phone);
		tabs.getTabHost().getTabWidget().getChildAt(4).performClick();
		host.settle();
		return ((TabControl) tabs.getCurrentActivity()).getCurrentActivity();
	}

	@Test
	public void myNumberAndThePagesOfTheLogin() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The line number carries the +86 prefix, while the dialog must show the 11-digit number
		// alone.
		shadowOf(tm).setLine1Number("+8613900006802");
		Activity info = infoTab("13900006802");
		info.findViewById(R.id.linearLayout1).performClick();
		host.settle();
		assertEquals("本机号码", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("13900006802", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Rows, page names and titles match by index. Because the back panel finishes each page,
		// every click starts again from the Info tab.
		int[] rows = { R.id.linearLayout2, R.id.linearLayout4, R.id.linearLayout5, R.id.linearLayout7 };
		String[] pages = { "price", "help", "info", "agree" };
		String[] titles = { "价格说明", "使用帮助", "关于我们", "服务协议" };
		for (int i = 0; i < rows.length; i++) {
			info.findViewById(rows[i]).performClick();
			host.settle();
			Activity page = host.top();
			assertEquals(titles[i], text(page, R.id.tv_title));
			WebView web = page.findViewById(R.id.webView);
			// Only the last URL the WebView loaded is compared.
			assertEquals("https://api.example:8060/page/" + pages[i], shadowOf(web).getLastLoadedUrl());
			page.findViewById(R.id.titlebar_panel_left).performClick();
			host.settle();
			assertTrue(page.isDestroyed());
		}
		info.findViewById(R.id.linearLayout6).performClick();
		host.settle();
		assertTrue(host.top() instanceof MileList);
	}

	@Test
	public void theMileageListShowsEachChargeAndUseAndTheBalanceOfTheNewest() {
		Activity info = infoTab("13900008024");
		// An order paid partly with 5.00 of mileage, then finished: its bonus is credited.
		String id = ObjectManager.getInstance().Login.ID;
		// Mileage is in hundredths, so mile=500 pays 5.00, which the list later shows as a use of
		// -5.00.
		String reply = Host.request(Procedure.APP_ORDER_INSERT3, "phone=13900008024", "customerid=" + id, "smemo=人民广场",
				"xpos=-3527300", "ypos=-1768300", "callcount=1", "mile=500");
		// The order number is cut from the reply as the digits after 订单号.
		int order = Integer.parseInt(reply.replaceAll(".*订单号 (\\d+).*", "$1"));
		StubServer.assign(order, 1001);
		// The order is assigned and its state set on the stub server directly, without going
		// through the app.
		StubServer.setOrderState(order, 6);
		// Strips every non-digit, so a reply showing 15.00 gives 1500, in hundredths.
		int balance = Integer.parseInt(Host.request(Procedure.APP_MILE_GET1, "id=" + id).replaceAll("\\D", ""));

		info.findViewById(R.id.linearLayout6).performClick();
		host.settle();
		Activity miles = host.top();
		ListView list = miles.findViewById(R.id.lv_list);
		assertTrue(host.waitFor(() -> list.getChildCount() == 3));
		// Starting from 1000, using 500 and gaining bonus b gives a balance of 1000 - 500 + b, so
		// the bonus row shows balance - 500.
		assertEquals("获得 +" + com.daltalia.util.Util.formatMoney(balance - 500), text(list.getChildAt(0), R.id.tv_cost));
		assertEquals("使用 -5.00", text(list.getChildAt(1), R.id.tv_cost));
		// The oldest row, numbered 3., is the 10.00 credit the customer started with.
		assertEquals("3.", text(list.getChildAt(2), R.id.tv_num));
		assertEquals("获得 +10.00", text(list.getChildAt(2), R.id.tv_cost));
		assertEquals("积分余额 " + com.daltalia.util.Util.formatMoney(balance), text(miles, R.id.tv_sum));
	}
}
