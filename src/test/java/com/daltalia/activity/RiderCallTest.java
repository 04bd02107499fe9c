/*
 * Exercises the rider list screen against a stub server: the list and its map, pull-to-refresh,
 * rider detail, selecting riders and sending one order to them. The static helpers are shared, and
 * OrderListTest imports text from here. home signs in PHONE and fixes GPS at LAT, LNG; riders
 * opens the list from home and waits for data; row, tapMarker, pull and request then act on that
 * Rider screen through its fields and synthetic touch events. Each test builds its own Host, and
 * StubServer changes between steps move riders or shape the server's answers.
 */
package com.daltalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.daltalia.host.Host;
import com.daltalia.http.Procedure;
import com.daltalia.http.ReceiveManager;
import com.daltalia.manager.AppManager;
import com.daltalia.manager.ObjectManager;
import com.daltalia.object.DataLocate.Mode;
import com.daltalia.object.DataLocate.Type;
import com.daltalia.object.ItemLocate;
import com.daltalia.push.PushManager;
import com.daltalia.tab.TabControl;
import com.daltalia.tab.TabMain;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Rider list and map, rider detail, calling the selected riders, and their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class RiderCallTest {
	static final String PHONE = "13900001111";
	/** People's Square, where the phone is; rider 1002 李明 is 1.0 km away, 1003 张伟 is busy. */
	static final double LAT = 31.231706, LNG = 121.472644;

	/** A signed-up customer at People's Square on the home tab. */
	static HomeActivity home(Host host) {
		TabMain tabs = (TabMain) host.signedIn(PHONE);
		host.gpsFix(LAT, LNG, 10);
		// home returns only once the start location reports isLocate, so callers can rely on a
		// start point.
		assertTrue(host.waitFor(() -> start().isLocate()));
		// Two levels: TabMain's current activity is a TabControl, whose own current activity is
		// the HomeActivity.
		return (HomeActivity) ((TabControl) tabs.getLocalActivityManager().getCurrentActivity()).getLocalActivityManager()
				.getCurrentActivity();
	}

	/** Home's "choose riders" button: the list of riders near the start point. */
	static Rider riders(Host host) {
		home(host).findViewById(R.id.btn_call_detail).performClick();
		host.settle();
		Rider rider = (Rider) host.top();
		// Waits for a non-empty adapter so callers can count rows and look riders up by name.
		assertTrue(host.waitFor(() -> rider.adapter.getCount() > 0));
		return rider;
	}

	static ItemLocate start() {
		// The shared start location that home waits on and that the map tests change.
		return ObjectManager.getInstance().Locate.getLocate(Mode.Start);
	}

	/** The list row of a rider, scrolled into view. */
	static View row(Host host, Rider rider, String name) {
		for (int i = 0; i < rider.adapter.getCount(); i++) {
			// Selects list position i + 1 for the matching adapter index i so the row is scrolled
			// into view; each matching index is selected in turn.
			if (rider.adapter.getItem(i).Name.equals(name)) rider.listView.setSelection(i + 1);
		}
		host.settle();
		// Only laid-out children are searched; children without tv_name are skipped, and a rider
		// not on screen ends in an AssertionError.
		for (int i = 0; i < rider.listView.getChildCount(); i++) {
			View row = rider.listView.getChildAt(i);
			if (row.findViewById(R.id.tv_name) != null && text(row, R.id.tv_name).equals(name)) return row;
		}
		throw new AssertionError("no row for " + name);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		// Searches the whole window, so ids in any layout of the activity are found.
		return text(screen.getWindow().getDecorView(), id);
	}

	static void tap(View view, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Both events share downTime t; the up comes 50 ms later at the same point, making a short
		// tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the map marker of a rider. */
	static void tapMarker(Rider rider, String name) {
		for (int i = 0; i < rider.mOverlay.size(); i++) {
			// Markers are MyOverlayItem, each carrying its rider; every marker with the name is
			// tapped.
			if (((Rider.MyOverlayItem) rider.mOverlay.getItem(i)).getRider().Name.equals(name)) {
				// Projects the marker's point to pixels and taps 5 px above it.
				Point p = rider.mapView.getProjection().toPixels(rider.mOverlay.getItem(i).getPoint(), null);
				tap(rider.mapView, p.x, p.y - 5);
			}
		}
	}

	/** Drags the list down to its top, then pulls it down past its header and lets go. */
	static void pull(Rider rider) {
		long t = SystemClock.uptimeMillis();
		// Eight events make two gestures: i % 4 gives DOWN at y 10, MOVE at y 150, MOVE at y 300
		// and UP at y 300, e.g. i = 5 is a MOVE to y 150 at t + 100 ms; events are 20 ms apart,
		// all at x 100.
		for (int i = 0; i < 8; i++) {
			int action = i % 4 == 0 ? MotionEvent.ACTION_DOWN : i % 4 == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			rider.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 100, i % 4 == 0 ? 10 : i % 4 == 1 ? 150 : 300, 0));
		}
	}

	/** The shown message dialog (not a progress dialog), once it is up. */
	static AlertDialog dialog(Host host) {
		// ProgressDialog extends AlertDialog, so it is excluded explicitly; the dialog must also
		// be showing.
		assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String orders() {
		// The server's order list for the signed-in login, used to check what an order stored.
		return Host.request(Procedure.APP_ORDER_LIST3, "id=" + ObjectManager.getInstance().Login.ID);
	}

	@Test
	public void riderListMapAndRefresh() {
		Host host = new Host();
		Rider rider = riders(host);
		// Riders within 10 km, nearest first; 1010 at Hongqiao is farther.
		assertEquals(9, rider.adapter.getCount());
		View first = row(host, rider, "李明");
		assertEquals("1.0km", text(first, R.id.tv_distance));
		assertEquals("累计服务 158 次", text(first, R.id.tv_count));
		// Multi mode shows the row's select button only.
		assertEquals(View.VISIBLE, first.findViewById(R.id.lly_selected).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.lly_order).getVisibility());
		// A rider comes near; pulling the list down asks again.
		StubServer.moveRider(1009, start().getServerLng() + 500, start().getServerLat() + 500);
		pull(rider);
		assertTrue(host.waitFor(() -> rider.adapter.getItem(0).RiderId == 1009));
		assertEquals("0.1km", text(row(host, rider, "吴涛"), R.id.tv_distance));

		// A pull that fails ends its refresh.
		pull(rider);
		// An empty reply to the rider-list procedure is delivered directly; the list's private
		// mState must then be back at 0.
		ReceiveManager.getInstance().recv(Procedure.APP_RIDER_LIST4, "");
		assertEquals(0, (int) ReflectionHelpers.getField(rider.listView, "mState"));
		host.settle();

		rider.findViewById(R.id.btn_titlebar_map).performClick();
		host.settle();
		// One marker per listed rider.
		assertEquals(9, rider.mOverlay.size());
		// The farthest rider's marker is tapped, the next list is one shorter, another marker is tapped.
		tapMarker(rider, rider.adapter.getItem(8).Name);
		rider.findViewById(R.id.btn_titlebar_list).performClick();
		// Moved 500000 units in longitude, rider 1009 drops out of range, so the next list has 8
		// riders.
		StubServer.moveRider(1009, start().getServerLng() + 500000, start().getServerLat());
		pull(rider);
		assertTrue(host.waitFor(() -> rider.adapter.getCount() == 8));
		rider.findViewById(R.id.btn_titlebar_map).performClick();
		host.settle();
		tapMarker(rider, "李明");
		host.settle();
		// In multi mode a marker tap shows the multi bottom panel for that rider.
		assertEquals(View.VISIBLE, rider.mMapBottomRiderMulti.getVisibility());
		assertEquals("李明", text(rider.mMapBottomRiderMulti, R.id.tv_name));
		// Single mode: the same rider on the single panel, with its call button.
		rider.findViewById(R.id.titlebar_panel_right).performClick();
		assertEquals(View.GONE, rider.mMapBottomRiderMulti.getVisibility());
		assertEquals(View.VISIBLE, rider.mMapBottomRiderSingle.getVisibility());
		assertEquals("李明", text(rider.mMapBottomRiderSingle, R.id.tv_name));
		// Tapping the single panel opens the rider's detail, read from host.top().
		rider.mMapBottomRiderSingle.performClick();
		host.settle();
		assertEquals("李明", text(host.top(), R.id.tv_name));
	}

	@Test
	public void withoutAStartPointAPointIsChosenOnTheMap() {
		Host host = new Host();
		host.signedIn(PHONE);
		// Home opens this list only with a start point, so it is started here as on a phone whose
		// position is not known yet.
		Rider rider = (Rider) host.start(Rider.class);
		// With no start point the map layout is shown at once and a toast is raised.
		assertEquals(View.VISIBLE, rider.findViewById(R.id.layout_rider_map).getVisibility());
		assertNotNull(ShadowToast.getTextOfLatestToast());
		// No list was asked for, so no empty list offers the centre.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tap(rider.mapView, rider.mapView.getWidth() / 2 + 60, rider.mapView.getHeight() / 2 - 40);
		host.settle();
		// The map moved there with the location marker; a tap on it asks.
		tap(rider.mapView, rider.mapView.getWidth() / 2, rider.mapView.getHeight() / 2);
		AlertDialog ask = dialog(host);
		assertEquals(rider.getString(R.string.rider_list_tab_point_message), shadowOf(ask).getMessage().toString());
		// Accepting makes the start a User point with its geocoded address and loads the riders
		// around it.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.waitFor(() -> rider.mOverlay != null));
		assertTrue(start().isLocate());
		assertEquals(Type.User.ordinal(), start().getType());
		assertEquals("上海市黄浦区人民大道200号", start().getText());
		assertEquals(9, rider.mOverlay.size());
	}

	@Test
	public void riderDetailShowsReviewsSelectsInMultiModeAndCalls() {
		Host host = new Host();
		Rider rider = riders(host);
		View row = row(host, rider, "李明");
		// performItemClick takes the row's position in the ListView, not its adapter index.
		rider.listView.performItemClick(row, rider.listView.getPositionForView(row), 0);
		host.settle();
		RiderDetail detail = (RiderDetail) host.top();
		// The detail loads its reviews; rider 1002 has exactly one.
		assertTrue(host.waitFor(() -> detail.mAdapter.getCount() == 1));
		assertEquals("距离 1.0km", text(detail, R.id.tv_distance));
		assertEquals("江苏南通", text(detail, R.id.tv_fromaddr));
		host.settle();
		View review = ((ListView) detail.findViewById(R.id.lv_list)).getChildAt(0);
		assertEquals("137****2222", text(review, R.id.tv_chp));
		assertEquals("2014-02-21", text(review, R.id.tv_date));

		// The title bar's right button asks before calling the number shown; the positive button
		// sends ACTION_CALL, recorded last in host.external.
		detail.findViewById(R.id.titlebar_panel_right).performClick();
		AlertDialog tel = dialog(host);
		assertTrue(shadowOf(tel).getMessage().toString().contains("4000000000"));
		tel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent call = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());

		// Multi mode: select marks the rider and goes back to the list, with its request button.
		detail.findViewById(R.id.lv_select).performClick();
		host.settle();
		assertTrue(host.top() == rider);
		assertTrue(row(host, rider, "李明").findViewById(R.id.iv_selected).isSelected());
		assertEquals(View.VISIBLE, rider.findViewById(R.id.lly_list_request).getVisibility());
	}

	/** Selects riders in the list (multi mode) and presses the request button. */
	static Activity request(Host host, Rider rider, String... names) {
		// With no names it only presses the button, reusing the selection already made.
		for (String name : names) row(host, rider, name).findViewById(R.id.lly_selected).performClick();
		rider.findViewById(R.id.lly_list_request).performClick();
		host.settle();
		return host.top();
	}

	@Test
	public void selectedRidersAreCalledAndTheListGoesHome() {
		Host host = new Host();
		Rider rider = riders(host);
		Activity order = request(host, rider, "李明", "刘洋");
		// The order dialog counts the selected riders; the fee text arrives later, so it is waited
		// for.
		assertEquals("向已选择的 2 位司机发出呼叫吗？", text(order, R.id.tv_body));
		assertTrue(host.waitFor(() -> text(order, R.id.tv_summile).equals("10.00元")));
		order.findViewById(R.id.iv_ok).performClick();
		assertTrue(host.waitFor(() -> host.top() == rider));
		assertEquals("下单成功，已通知您选择的 2 位司机", ShadowToast.getTextOfLatestToast());
		// The stored order lists the chosen rider ids 1002 and 1004, each followed by $.
		assertTrue(orders().contains("\"riders\":\"1002$1004$\""));
		// 3.5 s after success the list closes, the tabs are on top and PushManager is running.
		host.advance(Duration.ofMillis(3500));
		assertTrue(host.top() instanceof TabMain);
		assertNotNull(host.service(PushManager.class));
	}

	@Test
	public void whenOnlySomeSelectedRidersAcceptCancelStaysAndOkGoesHome() {
		Host host = new Host();
		Rider rider = riders(host);
		Activity order = request(host, rider, "李明", "张伟");
		order.findViewById(R.id.iv_ok).performClick();
		// Rider 1003 is busy, so only one of the two can take the order and a dialog says so.
		AlertDialog partly = dialog(host);
		assertEquals("您选择的 2 位司机中只有 1 位可以接单，订单已发送给他们", shadowOf(partly).getMessage().toString());
		// Negative leaves the list open with its selection, so request(host, rider) can send again
		// without names.
		partly.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertTrue(host.top() == rider);
		assertFalse(rider.isFinishing());

		Activity again = request(host, rider);
		again.findViewById(R.id.iv_ok).performClick();
		// Positive goes home: the list is destroyed and the same message is shown as a toast.
		dialog(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(rider.isDestroyed());
		assertTrue(host.top() instanceof TabMain);
		assertEquals("您选择的 2 位司机中只有 1 位可以接单，订单已发送给他们", ShadowToast.getTextOfLatestToast());
		host.advance(Duration.ofMillis(3500));
		// After 3.5 s AppManager records that an order was inserted.
		assertTrue(AppManager.getInstance().isInsertOrder());
		assertNotNull(host.service(PushManager.class));
	}

	@Test
	public void theRequestButtonFollowsTheSelection() {
		Host host = new Host();
		Rider rider = riders(host);
		View request = rider.findViewById(R.id.lly_list_request);
		row(host, rider, "李明").findViewById(R.id.lly_selected).performClick();
		row(host, rider, "刘洋").findViewById(R.id.lly_selected).performClick();
		assertEquals(View.VISIBLE, request.getVisibility());
		// The button shows while any rider is selected: it stays when one of two is unselected and
		// hides when none is left.
		row(host, rider, "刘洋").findViewById(R.id.lly_selected).performClick();
		assertEquals(View.VISIBLE, request.getVisibility());
		row(host, rider, "李明").findViewById(R.id.lly_selected).performClick();
		assertEquals(View.GONE, request.getVisibility());

		// On the map the button shows only with the bottom panel.
		rider.findViewById(R.id.btn_titlebar_map).performClick();
		host.settle();
		View mapRequest = rider.findViewById(R.id.lly_map_request);
		tapMarker(rider, "李明");
		rider.mMapBottomRiderMulti.findViewById(R.id.lly_selected).performClick();
		assertEquals(View.VISIBLE, mapRequest.getVisibility());
		// A tap on empty map at 10, 10 hides the panel and its button; tapping the marker again
		// shows both, with the selection kept.
		tap(rider.mapView, 10, 10);
		assertEquals(View.GONE, mapRequest.getVisibility());
		tapMarker(rider, "李明");
		assertEquals(View.VISIBLE, mapRequest.getVisibility());

		// A new list drops the selection: no button, and the rider on the panel is not marked.
		rider.findViewById(R.id.btn_titlebar_list).performClick();
		// Holds the rider object on the panel; the wait below ends once the rider manager returns
		// a different object for 1002, showing the list was replaced.
		Object shown = rider.mMapLastRider;
		pull(rider);
		assertTrue(host.waitFor(() -> ObjectManager.getInstance().Rider.getRider(1002) != shown));
		assertEquals(View.GONE, request.getVisibility());
		rider.findViewById(R.id.btn_titlebar_map).performClick();
		// Two toggles go to single mode and back to multi, showing the multi panel again.
		rider.findViewById(R.id.titlebar_panel_right).performClick();
		rider.findViewById(R.id.titlebar_panel_right).performClick();
		View select = rider.mMapBottomRiderMulti.findViewById(R.id.lly_selected);
		assertFalse(select.findViewById(R.id.iv_selected).isSelected());
		assertEquals(View.GONE, mapRequest.getVisibility());

		// Switching to single mode drops the selection and the button.
		select.performClick();
		assertEquals(View.VISIBLE, mapRequest.getVisibility());
		// Selecting showed the button again; switching to single mode hides it and leaves a
		// selected count of 0.
		rider.findViewById(R.id.titlebar_panel_right).performClick();
		assertEquals(View.GONE, mapRequest.getVisibility());
		assertEquals(0, ObjectManager.getInstance().Rider.getSelectedCnt());
	}

	@Test
	public void myLocationGoesBackToTheGpsPoint() {
		Host host = new Host();
		Rider rider = riders(host);
		GeoPoint gps = start().getGeoPoint();
		rider.findViewById(R.id.btn_titlebar_map).performClick();
		// Moving the map off the GPS point and confirming the centre makes the start a User point.
		tap(rider.mapView, rider.mapView.getWidth() / 2 + 100, rider.mapView.getHeight() / 2 + 100);
		host.settle();
		tap(rider.mapView, rider.mapView.getWidth() / 2, rider.mapView.getHeight() / 2);
		dialog(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(Type.User.ordinal(), start().getType());
		// The confirm dialog must be gone before my location is pressed.
		assertTrue(host.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		rider.findViewById(R.id.btn_mylocation).performClick();
		assertEquals(Type.Gps.ordinal(), start().getType());
		// The map centre, projected back to a point, must lie within 50 micro-degrees of the
		// original GPS fix on each axis.
		GeoPoint centre = rider.mapView.getProjection().fromPixels(rider.mapView.getWidth() / 2, rider.mapView.getHeight() / 2);
		assertEquals(gps.getLatitudeE6(), centre.getLatitudeE6(), 50);
		assertEquals(gps.getLongitudeE6(), centre.getLongitudeE6(), 50);
	}
}
