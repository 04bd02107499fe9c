/*
 * Drives a signed-in customer through one quick-call order and checks the order list tab as the
 * stub server moves that order through its states. quickCall sets the shared host and tabs fields,
 * so each test calls it first: screen, rows, row and menu all read the tab host it creates. A test
 * changes the order on StubServer, then calls refreshTo, which advances the clock and waits until
 * the single row shows the expected state text. menu, button and toastAfter then act on that row
 * and read the dialog or toast it produces.
 */
package com.daltalia.activity;

import static com.daltalia.activity.RiderCallTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.daltalia.host.Host;
import com.daltalia.http.Procedure;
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

/** Tabs after an order, order list, review, rider position. */
@RunWith(RobolectricTestRunner.class)
public class OrderListTest {
	/**
	 * Set by quickCall; the helpers that touch the screen, the dialogs or the clock need them.
	 */
	private Host host;
	private TabMain tabs;

	/** A customer at People's Square places a quick call from the home tab; returns the order id. */
	private int quickCall() {
		host = new Host();
		tabs = (TabMain) host.signedIn("13900002468");
		host.gpsFix(31.2317, 121.4726, 20);
		screen().findViewById(R.id.btn_call_simple).performClick();
		host.settle();
		Activity dialog = host.top();
		// The confirm dialog is read from host.top() right after settling, so the call button must
		// have opened it by then; its tv_summile text is waited for before confirming.
		host.waitFor(() -> text(dialog, R.id.tv_summile).length() > 0);
		dialog.findViewById(R.id.iv_ok).performClick();
		host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The success toast comes first; after the clock moves 4 s the test waits for the order
		// list to hold exactly one row.
		host.advance(Duration.ofSeconds(4));
		host.waitFor(() -> rows() == 1);
		// Reads the order id from that toast by deleting every non-digit, e.g. a toast whose only
		// digits are 57 yields 57; parseInt throws if no digit is left.
		return Integer.parseInt(ShadowToast.getTextOfLatestToast().replaceAll("\\D", ""));
	}

	private Activity screen() {
		// Two levels of tabs: TabMain's current activity is a TabControl, and that control's
		// current activity is the screen on show.
		return ((TabControl) tabs.getCurrentActivity()).getCurrentActivity();
	}

	private int rows() {
		ListView list = screen().findViewById(R.id.lv_list);
		// Gives -1 when the current screen has no lv_list, so waitFor conditions like rows() == 1
		// stay false instead of throwing while screens switch.
		return list == null ? -1 : list.getAdapter().getCount();
	}

	private View row() {
		// Settles first so the ListView has laid out its children; getChildAt(0) is the first
		// visible row, the only row in these tests.
		host.settle();
		return ((ListView) screen().findViewById(R.id.lv_list)).getChildAt(0);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String stateText(int state) {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// Looks the state's text up by resource name: state 4 becomes order_state_4. An unknown
		// state gives id 0, and getString then throws Resources.NotFoundException.
		return string(app.getResources().getIdentifier("order_state_" + state, "string", app.getPackageName()));
	}

	/** The server side changes; the list shows it at its next 10 s refresh. */
	private void refreshTo(int state) {
		host.advance(Duration.ofSeconds(10));
		assertTrue(host.waitFor(() -> rows() == 1 && text(row(), R.id.tv_state).equals(stateText(state))));
	}

	private void menu(int item) {
		// Opens the row's more menu and picks an item by index; the tests show item 0 leads to
		// delete and item 1 to the rider position.
		row().findViewById(R.id.lly_more).performClick();
		host.settle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		host.settle();
	}

	private String toastAfter(Runnable tap) {
		// Cleared first so a toast left from an earlier step is not taken for this tap's; the
		// result is null if the tap raised none.
		ShadowToast.reset();
		tap.run();
		host.settle();
		return ShadowToast.getTextOfLatestToast();
	}

	private void button(int which) {
		// Acts on whichever AlertDialog is latest, so it must follow the step that shows the
		// intended dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		host.settle();
	}

	@Test
	public void afterAnOrderTheOrderListTabShowsItAndBackAsksToExit() {
		quickCall();
		assertEquals("OrderList", tabs.getTabHost().getCurrentTabTag());
		assertEquals(stateText(0), text(row(), R.id.tv_state));
		assertEquals("上海市黄浦区人民大道200号", text(row(), R.id.tv_smemo));
		// Tab 2 of the tab widget opens CustomerDetail; back from there asks whether to exit, and
		// the negative button keeps the tabs on top.
		tabs.getTabHost().getTabWidget().getChildAt(2).performClick();
		host.settle();
		assertTrue(screen() instanceof CustomerDetail);
		host.back();
		assertEquals(string(R.string.exit_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(tabs, host.top());
	}

	@Test
	public void theListFollowsTheOrderAndDeletesItWhenFinished() {
		int order = quickCall();
		// Rider 1001 takes the order on the server; the list shows state 4 and the rider's name
		// only after a refresh.
		StubServer.assign(order, 1001);
		refreshTo(4);
		assertEquals("司机：王建国", text(row(), R.id.tv_rname));
		StubServer.setOrderState(order, 6);
		refreshTo(6);
		// In state 6 delete first asks for confirmation; accepting removes the row, and the
		// server's order list for this login becomes empty.
		menu(0);
		assertEquals(string(R.string.order_list_del_comfirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> rows() == 0));
		assertEquals("订单已删除", ShadowToast.getTextOfLatestToast());
		assertEquals("[]", Host.request(Procedure.APP_ORDER_LIST3, "id=" + com.daltalia.manager.ObjectManager.getInstance().Login.ID));
	}

	@Test
	public void deleteOnlyInStates6And7RiderPositionOnlyIn4And5AndTheRefreshGoesOn() {
		int order = quickCall();
		StubServer.assign(order, 1001);
		refreshTo(4);
		// In state 4 the delete item is refused with a toast instead of a confirm dialog.
		assertEquals(string(R.string.order_list_delete_not), toastAfter(() -> menu(0)));
		StubServer.setOrderState(order, 5); // the refresh goes on after the refused delete
		refreshTo(5);
		// State 5 allows the rider-position item, which asks first; the negative button leaves the
		// list as it was.
		menu(1);
		assertEquals(string(R.string.rider_pos), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		button(AlertDialog.BUTTON_NEGATIVE);
		StubServer.setOrderState(order, 7);
		refreshTo(7);
		assertEquals(string(R.string.order_list_rider_not_show), toastAfter(() -> menu(1)));
		menu(0);
		button(AlertDialog.BUTTON_NEGATIVE); // Cancel on the delete confirm
		StubServer.setOrderState(order, 6);
		refreshTo(6);
		// Deleted meanwhile elsewhere: the server refuses, the row stays until the next refresh.
		menu(0);
		// The order is deleted directly on the server while the confirm dialog is up, before it is
		// accepted.
		Host.request(Procedure.APP_ORDER_LIST_DEL1, "orderid=" + order);
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.waitFor(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, rows());
		host.advance(Duration.ofSeconds(10));
		assertTrue(host.waitFor(() -> rows() == 0));
	}

	@Test
	public void theReviewButtonRefusesWithoutRiderOrInStates4And7AndShowsServerRefusals() {
		int order = quickCall();
		Runnable review = () -> row().findViewById(R.id.btn_review).performClick();
		// Before a rider is assigned the review button is refused with review_fail_msg; in states
		// 4 and 7 it gives review_fail_msg2.
		assertEquals(string(R.string.review_fail_msg), toastAfter(review));
		StubServer.assign(order, 1001);
		refreshTo(4);
		assertEquals(string(R.string.review_fail_msg2), toastAfter(review));
		StubServer.setOrderState(order, 3);
		refreshTo(3);
		// State 3 passes the app's own check and opens the review dialog, so the refusal comes
		// from the server and the dialog stays on top.
		review.run();
		host.settle();
		Activity dialog = host.top();
		assertTrue(dialog instanceof DialogReviewAdd);
		dialog.findViewById(R.id.iv_ok).performClick();
		assertTrue(host.waitFor(() -> "当前订单状态（司机已接单）无法评价".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(dialog, host.top());
		dialog.findViewById(R.id.iv_cancle).performClick();
		host.settle();
		StubServer.setOrderState(order, 7);
		refreshTo(7);
		assertEquals(string(R.string.review_fail_msg2), toastAfter(review));
	}

	@Test
	public void aReviewScoresTheRiderOfAFinishedOrder() {
		int order = quickCall();
		StubServer.assign(order, 1002);
		StubServer.setOrderState(order, 6);
		refreshTo(6);
		row().findViewById(R.id.btn_review).performClick();
		host.settle();
		DialogReviewAdd dialog = (DialogReviewAdd) host.top();
		// The third score button becomes selected and the first one is not.
		dialog.findViewById(R.id.btn_03).performClick();
		assertTrue(dialog.findViewById(R.id.btn_03).isSelected());
		assertFalse(dialog.findViewById(R.id.btn_01).isSelected());
		dialog.findViewById(R.id.iv_ok).performClick();
		assertTrue(host.waitFor(() -> dialog.isDestroyed()));
		assertEquals("评价成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
		// The row's review button switches to the btn_review_state_2 drawable once the review is
		// stored.
		assertTrue(host.waitFor(() -> shadowOf(row().findViewById(R.id.btn_review).getBackground()).getCreatedFromResId()
				== R.drawable.btn_review_state_2));
		// The stored review for rider 1002 carries the customer's masked phone and the chosen
		// score of 3.
		assertTrue(Host.request(Procedure.APP_RIDER_REVIEW2, "id=", "riderid=1002").startsWith("[{\"CHP\":\"139****2468\""));
		assertTrue(Host.request(Procedure.APP_RIDER_REVIEW2, "id=", "riderid=1002").contains("\"STAR\":3"));
	}

	/** The rider's marker on the map stands at lat, lng. */
	private static boolean near(RiderPos pos, double lat, double lng) {
		// False until the marker overlay exists, so waitFor keeps polling while the map loads.
		if (pos.mOverlay == null) return false;
		GeoPoint p = pos.mOverlay.getItem(0).getPoint();
		// Compares in micro-degrees: 31.215 becomes 31215000, and the marker's latitudeE6 must
		// differ from it by less than 2; the same holds for longitude.
		return Math.abs(p.getLatitudeE6() - lat * 1e6) < 2 && Math.abs(p.getLongitudeE6() - lng * 1e6) < 2;
	}

	@Test
	public void riderPositionFollowsTheRiderUntilTheOrderEnds() {
		int order = quickCall();
		StubServer.assign(order, 1001);
		refreshTo(4);
		menu(1);
		// Accepting the rider-position dialog opens RiderPos, read straight from host.top().
		button(AlertDialog.BUTTON_POSITIVE);
		RiderPos pos = (RiderPos) host.top();
		assertTrue(host.waitFor(() -> near(pos, 31.215, 121.470)));
		assertTrue(pos.mMapView.getOverlays().contains(pos.mRouteOverlay));
		// The rider moves on the server; the next 10 s refresh must carry the marker to the new
		// point.
		StubServer.moveRider(1001, -3520000, -1775000);
		host.advance(Duration.ofSeconds(10));
		assertTrue(host.waitFor(() -> near(pos, 31.225, 121.480)));
		// Once the order reaches state 6 the map shows the finish dialog, and its positive button
		// returns to the tabs.
		StubServer.setOrderState(order, 6);
		host.advance(Duration.ofSeconds(10));
		assertTrue(host.waitFor(() -> string(R.string.riderpos_finish_title).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(tabs, host.top());
	}
}
