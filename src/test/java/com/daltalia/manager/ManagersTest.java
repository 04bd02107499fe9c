/*
 * Three independent tests check the helpers the app's jobs rest on. The first writes through
 * ConfigManager and SQLiteManager, clears their static instance fields by reflection, and expects
 * fresh managers to read the same values back. The second sends geocoder requests whose replies
 * arrive as Messages on a main-looper Handler, lets the host settle, and checks what, arg1, arg2
 * and obj. The third drives a PullListView with hand-made touch events and counts refresh
 * callbacks.
 */
package com.daltalia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.daltalia.activity.R;
import com.daltalia.host.Host;
import com.daltalia.http.Procedure;
import com.daltalia.listview.PullListView;
import com.daltalia.object.ItemLocate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules of the classes the jobs rest on: storage, geocoder replies, pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void settingsAndSignInSurviveARestartOfTheirManagers() {
		// The Host is built only for what its construction does; the test keeps no reference to
		// it.
		new Host();
		assertFalse((Boolean) ConfigManager.getInstance(app).get(R.string.key_app_welcome, false));
		// Before any insert, find answers an empty string rather than null.
		assertEquals("", SQLiteManager.getInstance(app).find("CHP"));
		ConfigManager.getInstance(app).set(R.string.key_app_welcome, true);
		SQLiteManager.getInstance(app).insert("13900001111", "code-1", "111");
		// Two rows are written, and after the restart find must report the second one.
		SQLiteManager.getInstance(app).insert("13900002222", "code-2", "222");
		// With both static instances nulled, the next getInstance calls cannot reuse the old
		// objects, so the asserts below read what was stored.
		ReflectionHelpers.setStaticField(ConfigManager.class, "instance", null);
		ReflectionHelpers.setStaticField(SQLiteManager.class, "instance", null);
		assertTrue((Boolean) ConfigManager.getInstance(app).get(R.string.key_app_welcome, false));
		assertEquals("13900002222", SQLiteManager.getInstance(app).find("CHP"));
		assertEquals("code-2", SQLiteManager.getInstance(app).find("AUTH_CODE"));
		assertEquals("222", SQLiteManager.getInstance(app).find("AUTH_NUM"));
	}

	@Test
	public void theGeocoderAnswersSearchAddressAndRouteThroughThePlaceList() {
		Host host = new Host();
		List<Message> replies = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because the looper recycles the original once
				// handleMessage returns.
				replies.add(Message.obtain(msg));
			}
		};
		new BaiduGeocoderManager(handler, app, "外滩", "上海");
		// The unknown place gets no reply, which is why exactly one message is expected after
		// settling.
		new BaiduGeocoderManager(handler, app, "没有这个地方", "上海");
		host.settle();
		assertEquals(1, replies.size());
		assertEquals(Procedure.PROC_GEOCODE_ADDRESS.ordinal(), replies.get(0).what);
		// Coordinates come back in millionths of a degree: 31240159 is 31.240159 degrees.
		assertEquals(31240159, replies.get(0).arg1);
		assertEquals(121490317, replies.get(0).arg2);
		assertEquals("上海市黄浦区中山东一路", replies.get(0).obj);

		// Degrees in, address out: the reply is tagged PROC_FIRST_LOCATION.
		new BaiduGeocoderManager(handler, app, 31.2320, 121.4730);
		host.settle();
		assertEquals(Procedure.PROC_FIRST_LOCATION.ordinal(), replies.get(1).what);
		assertEquals("上海市黄浦区人民大道200号", replies.get(1).obj);

		MKPlanNode start = node(31231706, 121472644), dest = node(31239703, 121499718);
		new BaiduGeocoderManager(handler, app, "上海市", start, "上海市", dest);
		ItemLocate way = new ItemLocate();
		way.setGeoPoint(new GeoPoint(31240159, 121490317));
		// The same route is asked for twice, the second time after a way point at the geocoded
		// spot joins the shared locate list.
		ObjectManager.getInstance().Locate.addWayPoint(way);
		new BaiduGeocoderManager(handler, app, "上海市", start, "上海市", dest);
		host.settle();
		// Route replies are tagged 1, not a Procedure ordinal; index 2 is the direct route and
		// index 3 the one through the way point.
		assertEquals(1, replies.get(2).what);
		int direct = ((MKRoute) replies.get(2).obj).getDistance();
		int viaBund = ((MKRoute) replies.get(3).obj).getDistance();
		assertTrue(direct > 2500 && direct < 3000);
		assertTrue(viaBund > direct);
	}

	@Test
	public void pullingTheHeaderDownAndLettingGoRefreshes() {
		// setup() takes the activity to resumed, so the list can be attached to a live window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullListView list = new PullListView(activity);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		int[] refreshed = { 0 };
		list.setOnRefreshListener(() -> refreshed[0]++);
		activity.setContentView(list);
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		// A 10-pixel pull must not refresh, while 600 pixels must.
		drag(list, 10);
		assertEquals(0, refreshed[0]);
		drag(list, 600);
		assertEquals(1, refreshed[0]);
		list.onRefreshComplete();
		// Once the refresh completes, the first child's top padding is back to 0.
		assertEquals(0, list.getChildAt(0).getPaddingTop());
	}

	private static MKPlanNode node(int lat, int lng) {
		MKPlanNode node = new MKPlanNode();
		node.pt = new GeoPoint(lat, lng);
		return node;
	}

	private static void drag(PullListView list, int distance) {
		// Down at (100, 10), one move straight to 10 + distance, then up there, at 0, 10 and 20
		// ms.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 10 + distance, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 10 + distance, 0));
	}
}
