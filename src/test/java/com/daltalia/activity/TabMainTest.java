/*
 * Opens TabMain directly and clicks each of its five tabs in turn. For each tab it checks that the
 * TabControl in that tab has the expected root screen current, and that the screen's window is
 * attached. The roots array is in tab order, so widget child i pairs with roots[i].
 */
package com.daltalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TabHost;

import com.daltalia.activity.wxapi.WXEntryActivity;
import com.daltalia.host.Host;
import com.daltalia.tab.TabControl;
import com.daltalia.tab.TabMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabMainTest {

	@Test
	public void fiveTabsHostTheirScreensThroughTabControl() {
		Host host = new Host();
		TabMain tabs = (TabMain) host.start(TabMain.class);
		TabHost tabHost = tabs.getTabHost();
		assertEquals(5, tabHost.getTabWidget().getTabCount());
		Class<?>[] roots = { HomeActivity.class, OrderList.class, CustomerDetail.class, WXEntryActivity.class, InfoActivity.class };
		for (int i = 0; i < roots.length; i++) {
			tabHost.getTabWidget().getChildAt(i).performClick();
			// The tab switch and the creation of the child screen finish only once the main looper
			// has run.
			host.settle();
			TabControl control = (TabControl) tabs.getLocalActivityManager().getCurrentActivity();
			Activity screen = control.getLocalActivityManager().getCurrentActivity();
			assertEquals(roots[i], screen.getClass());
			assertTrue(screen.getWindow().getDecorView().isAttachedToWindow());
		}
	}
}
