/*
 * Runs the app through the Host harness. Each test signs in, feeds GPS fixes or advances the
 * clock, and checks the Home screen's text and the stored start point. The first test shows that a
 * fix which moved too little changes nothing. The second shows the countdown ending without a fix.
 */
package com.daltalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityGroup;
import android.widget.TextView;

import com.daltalia.host.Host;
import com.daltalia.manager.ObjectManager;
import com.daltalia.object.DataLocate.Mode;
import com.daltalia.object.DataLocate.Type;
import com.daltalia.object.ItemLocate;
import com.daltalia.tab.TabMain;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Current position: BackgroundService (started by Intro) -> start point and address -> Home. */
@RunWith(RobolectricTestRunner.class)
public class CurrentPositionTest {

	/**
	 * Home sits two levels down: the tab host's current activity is an ActivityGroup, and that
	 * group's current activity holds tv_smemo.
	 */
	private static TextView homeText(TabMain tabs) {
		ActivityGroup control = (ActivityGroup) tabs.getLocalActivityManager().getCurrentActivity();
		return (TextView) control.getLocalActivityManager().getCurrentActivity().findViewById(R.id.tv_smemo);
	}

	private static ItemLocate start() {
		return ObjectManager.getInstance().Locate.getLocate(Mode.Start);
	}

	@Test
	public void aFixThatMovedFarEnoughBecomesTheStartAndHomeShowsItsAddress() {
		Host host = new Host();
		TextView home = homeText((TabMain) host.signedIn("13900001111"));
		// Right after sign-in, with no fix yet, the countdown shows its full 15 s.
		assertEquals("（15秒）正在查找您的位置…", home.getText().toString());

		host.gpsFix(31.2318, 121.4727, 12f);
		assertEquals("上海市黄浦区人民大道200号附近", home.getText().toString());
		// 31.2318 degrees are stored as 31231800 microdegrees; the type and the 12 m radius come
		// from the fix.
		assertEquals(31231800, start().getGeoPoint().getLatitudeE6());
		assertEquals(Type.Gps.ordinal(), start().getType());
		assertEquals(12, start().getRadius());

		// 11 m on: not far enough to count (isUpdateDistance), the start stays.
		host.advance(Duration.ofSeconds(11));
		host.gpsFix(31.2319, 121.4727, 5f);
		assertEquals(31231800, start().getGeoPoint().getLatitudeE6());
		assertEquals(12, start().getRadius());

		host.advance(Duration.ofSeconds(11));
		// This point is about 1.9 km from the start, so it passes the distance check and both the
		// point and the address change.
		host.gpsFix(31.2401, 121.4903, 8f);
		assertEquals(31240100, start().getGeoPoint().getLatitudeE6());
		assertEquals("上海市黄浦区中山东一路附近", home.getText().toString());
	}

	@Test
	public void withoutAFixTheFifteenSecondCountdownOpensTheSimpleHome() {
		Host host = new Host();
		TextView home = homeText((TabMain) host.signedIn("13900001111"));
		// After 10 s without a fix, 5 s remain and the tabs still show; 6 more seconds pass the 15
		// s limit and the simple home replaces them.
		host.advance(Duration.ofSeconds(10));
		assertEquals("（5秒）正在查找您的位置…", home.getText().toString());
		assertTrue(host.top() instanceof TabMain);
		host.advance(Duration.ofSeconds(6));
		assertTrue(host.top() instanceof HomeSimpleActivity);
	}
}
