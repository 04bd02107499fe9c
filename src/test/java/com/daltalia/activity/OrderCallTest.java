/*
 * Tests ordering against a stub server: the quick-call and reserved-call dialogs, the order info
 * and order detail screens reached from a rider's row, the mileage screen, the date-time picker
 * and the phone buttons. Helpers reuse RiderCallTest to reach the rider list and home tab and
 * LocateTest to search; destination drives the picker until the ordering screen is front again. A
 * successful order is checked through its toast, the switch to TabMain after 3.5 seconds, and the
 * order records the server holds, read as JSON text through orders(). The qualifier gives a
 * 480×800 dp window, so map sizes and pixel offsets are the same each run.
 */
package com.daltalia.activity;

import static com.daltalia.activity.RiderCallTest.dialog;
import static com.daltalia.activity.RiderCallTest.home;
import static com.daltalia.activity.RiderCallTest.orders;
import static com.daltalia.activity.RiderCallTest.riders;
import static com.daltalia.activity.RiderCallTest.row;
import static com.daltalia.activity.RiderCallTest.tap;
import static com.daltalia.activity.RiderCallTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.baidu.mapapi.map.MapView;
import com.daltalia.host.Host;
import com.daltalia.http.Procedure;
import com.daltalia.http.ReceiveManager;
import com.daltalia.manager.ObjectManager;
import com.daltalia.object.ItemLocate;
import com.daltalia.push.PushManager;
import com.daltalia.tab.TabMain;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Quick call, the order screens, the call dialogs, and their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class OrderCallTest {

	/** Single mode, then a rider's row: its detail (select) or its call button (order). */
	static Activity singleRider(Host host, int button) {
		// Opens the rider list; its right title-bar button switches to single mode before the
		// rider's row is looked up by name.
		Rider rider = riders(host);
		rider.findViewById(R.id.titlebar_panel_right).performClick();
		View row = row(host, rider, "李明");
		// A non-zero button id takes the order path; 0 opens the row's detail screen and presses
		// its select button.
		if (button != 0) {
			// Single mode shows the row's call button only.
			assertEquals(View.VISIBLE, row.findViewById(R.id.lly_order).getVisibility());
			assertEquals(View.GONE, row.findViewById(R.id.lly_selected).getVisibility());
			row.findViewById(button).performClick();
		} else {
			// performItemClick needs the row's adapter position, looked up from the view itself; 0
			// is passed as the id.
			rider.listView.performItemClick(row, rider.listView.getPositionForView(row), 0);
			host.settle();
			host.top().findViewById(R.id.lv_select).performClick();
		}
		host.settle();
		return host.top();
	}

	/** Taps the popup the map shows above its centre. */
	static void tapPopup(Activity screen, MapView map) {
		// On an 800-pixel display this taps 800/32 + 5 = 30 pixels above the map's centre, where
		// the popup of the centred point is drawn.
		int above = screen.getWindowManager().getDefaultDisplay().getHeight() / 32 + 5;
		tap(map, map.getWidth() / 2, map.getHeight() / 2 - above);
	}

	/** The destination picker: searches a place, taps its popup, uses it. */
	static void destination(Host host, Activity screen, int field, String place) {
		// field is the id of the view that opens the picker on this screen.
		screen.findViewById(field).performClick();
		host.settle();
		LocateDMemo pick = (LocateDMemo) host.top();
		LocateTest.search(host, pick, place);
		tapPopup(pick, pick.mMapView);
		// Menu entry 0 and the confirm button use the place; the check requires the picker to have
		// closed back to the calling screen.
		shadowOf(dialog(host)).clickOnItem(0);
		dialog(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(host.top() == screen);
	}

	static String cost(int metres) {
		// Asks the stub server for the cost with the current time, the distance in metres and
		// coid=21, then keeps the digits after "COST": and adds the currency suffix, e.g. a reply
		// with "COST":3500 gives "3500원". If the reply has no COST, replaceAll leaves it whole and
		// the comparison fails showing it.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String reply = Host.request(Procedure.CO_GETCOST, "loc_cd=", "nowtime=" + now, "distance=" + metres, "coid=21");
		return reply.replaceAll(".*\"COST\":([0-9]+).*", "$1") + "원";
	}

	/** Opens the quick-call dialog from the home tab. */
	static DialogSimpleOrder quickCall(Host host) {
		// home opens the home tab, whose quick-call button starts the dialog.
		home(host).findViewById(R.id.btn_call_simple).performClick();
		host.settle();
		return (DialogSimpleOrder) host.top();
	}

	@Test
	public void quickCallOrdersByCount() {
		Host host = new Host();
		DialogSimpleOrder order = quickCall(host);
		// The dialog-styled activity is shown without a title bar.
		assertTrue(order.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		order.findViewById(R.id.iv_plus).performClick();
		order.findViewById(R.id.iv_plus).performClick();
		// Two plus clicks from the default count of one give three.
		assertEquals("3 位司机", text(order, R.id.tv_count));
		order.findViewById(R.id.iv_ok).performClick();
		// waitFor polls until the success toast with the order number appears, as the order reply
		// comes back later.
		assertTrue(host.waitFor(() -> "下单成功，订单号 30001".equals(ShadowToast.getTextOfLatestToast())));
		// After 3.5 seconds the dialog gives way to TabMain on its OrderList tab, with the push
		// service started.
		host.advance(Duration.ofMillis(3500));
		TabMain tabs = (TabMain) host.top();
		assertEquals("OrderList", tabs.getTabHost().getCurrentTabTag());
		assertNotNull(host.service(PushManager.class));
		// orders() returns the stub server's stored orders as text, so the count is checked where
		// it was saved.
		assertTrue(orders().contains("\"OrderCount\":3,"));
	}

	@Test
	public void aRefusedQuickCallStaysOpen() {
		Host host = new Host();
		DialogSimpleOrder order = quickCall(host);
		StubServer.reset(); // the server no longer knows this customer
		order.findViewById(R.id.iv_ok).performClick();
		// The server's refusal toast appears, and after the same delay the dialog is still front
		// with no push service started.
		assertTrue(host.waitFor(() -> "用户信息有误，请重新登录后再下单".equals(ShadowToast.getTextOfLatestToast())));
		host.advance(Duration.ofMillis(3500));
		assertSame(order, host.top());
		assertNull(host.service(PushManager.class));
	}

	@Test
	public void theCountCannotGoBelowOne() {
		Host host = new Host();
		Activity simple = quickCall(host);
		// The quick-call dialog is closed first; the reserve dialog is then started directly.
		simple.findViewById(R.id.iv_cancle).performClick();
		host.settle();
		Activity reserve = host.start(DialogReserveOrder.class);
		for (Activity order : new Activity[] { simple, reserve }) {
			order.findViewById(R.id.iv_plus).performClick();
			order.findViewById(R.id.iv_minus).performClick();
			// Reset so that the latest toast can only come from the click at one.
			ShadowToast.reset();
			order.findViewById(R.id.iv_minus).performClick();
			assertEquals("1 位司机", text(order, R.id.tv_count));
			// Minus at one keeps the count and shows the minimum message.
			assertEquals(order.getString(R.string.simple_default_msg_count), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void mileageAsksFirstAndOnePayTypeIsChosen() {
		Host host = new Host();
		DialogSimpleOrder order = quickCall(host);
		// The balance comes from the server: the welcome gift.
		assertTrue(host.waitFor(() -> text(order, R.id.tv_summile).equals("10.00元")));
		assertEquals(View.VISIBLE, order.findViewById(R.id.lly_paytype3).getVisibility());
		// Pay type 2 asks first; the negative button keeps pay type 1 selected.
		order.findViewById(R.id.lly_paytype2).performClick();
		AlertDialog note = dialog(host);
		assertEquals(order.getString(R.string.mile_use_note), shadowOf(note).getMessage().toString());
		note.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertTrue(order.findViewById(R.id.iv_paytype1).isSelected());
		assertFalse(order.findViewById(R.id.iv_paytype2).isSelected());
		order.findViewById(R.id.lly_paytype2).performClick();
		dialog(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertFalse(order.findViewById(R.id.iv_paytype1).isSelected());
		assertTrue(order.findViewById(R.id.iv_paytype2).isSelected());
		// Pay types are exclusive, and mPayType counts from zero: the third option gives 2.
		order.findViewById(R.id.lly_paytype3).performClick();
		assertFalse(order.findViewById(R.id.iv_paytype2).isSelected());
		assertTrue(order.findViewById(R.id.iv_paytype3).isSelected());
		assertEquals(2, order.mPayType);
	}

	@Test
	public void orderInfoWithRouteLeadsToOrderRequest() {
		Host host = new Host();
		OrderInfo info = (OrderInfo) singleRider(host, 0);
		assertEquals("李明", text(info, R.id.tv_rname));
		// The start-memo row launches the recogniser; its spoken result fills the detail field.
		info.findViewById(R.id.lly_smemo_detail).performClick();
		host.settle();
		Intent speech = host.external.get(host.external.size() - 1);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		shadowOf(info).receiveResult(speech, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("南京东路口"))));
		host.settle();
		assertEquals("南京东路口", text(info, R.id.tv_smemo_detail));
		destination(host, info, R.id.lly_dmemo, "外滩");
		assertEquals("上海市黄浦区中山东一路", text(info, R.id.tv_dmemo));
		assertTrue(host.waitFor(() -> text(info, R.id.tv_cost).length() > 0));
		// 1925 metres show as "1.92km" because 1925/1000f is stored just under 1.925, so "%.2f"
		// gives 1.92.
		assertEquals("1.92km", text(info, R.id.tv_distance));
		assertEquals(cost(1925), text(info, R.id.tv_cost));
		// A cost request the HTTP layer reports as failed ends its progress with the error.
		info.showProgress();
		ReceiveManager.getInstance().recv(Procedure.CO_GETCOST, "");
		assertEquals("", info.mProgressText);
		assertEquals(info.getString(R.string.exception_title), shadowOf(dialog(host)).getTitle().toString());
		dialog(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Select opens the request screen carrying the start and destination addresses.
		info.findViewById(R.id.lv_select).performClick();
		host.settle();
		Activity request = host.top();
		assertEquals("上海市黄浦区人民大道200号", text(request, R.id.tv_smemo));
		assertEquals("上海市黄浦区中山东一路", text(request, R.id.tv_dmemo));
		request.findViewById(R.id.lv_select).performClick();
		assertTrue(host.waitFor(() -> "下单成功，已通知您选择的 1 位司机".equals(ShadowToast.getTextOfLatestToast())));
		host.advance(Duration.ofMillis(3500));
		assertTrue(host.top() instanceof TabMain);
		String orders = orders();
		// The stored order holds the distance in metres, the spoken detail and the chosen riders'
		// ids, each followed by "$".
		assertTrue(orders, orders.contains("\"meter\":1925,") && orders.contains("\"smemodetail\":\"南京东路口\"")
				&& orders.contains("\"riders\":\"1002$\""));
	}

	@Test
	public void aWayPointLengthensTheRouteAndTheCost() {
		Host host = new Host();
		OrderInfo info = (OrderInfo) singleRider(host, 0);
		destination(host, info, R.id.lly_dmemo, "世纪公园");
		assertTrue(host.waitFor(() -> text(info, R.id.tv_cost).length() > 0));
		String direct = text(info, R.id.tv_distance), directCost = text(info, R.id.tv_cost);
		// cost(info.mMeter) asks the server for whatever distance the screen found, so the
		// expected cost follows the route.
		assertEquals(cost(info.mMeter), directCost);
		// A way point 2.4 km north of the start, on the route screen.
		info.findViewById(R.id.lly_waypoint).performClick();
		host.settle();
		Route route = (Route) host.top();
		// Tapping near the top edge chooses a point there; its popup is then tapped and confirmed
		// as a way point, and the back button returns to the order info.
		tap(route.mMapView, route.mMapView.getWidth() / 2, 30);
		host.settle();
		tapPopup(route, route.mMapView);
		dialog(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		route.findViewById(R.id.titlebar_panel_left).performClick();
		host.settle();
		assertEquals("途经点 1 个", text(info, R.id.tv_waypoint));
		// The route through the way point must cost more than the direct one and be over 2 km
		// longer.
		assertTrue(host.waitFor(() -> !text(info, R.id.tv_cost).equals(directCost)));
		assertTrue(Float.parseFloat(text(info, R.id.tv_distance).replace("km", "")) > Float.parseFloat(direct.replace("km", "")) + 2);
		// The distance text is mMeter over 1000 with two decimals.
		assertEquals(String.format("%.2fkm", info.mMeter / 1000f), text(info, R.id.tv_distance));
		assertEquals(cost(info.mMeter), text(info, R.id.tv_cost));
	}

	@Test
	public void orderDetailOrdersTheChosenRider() {
		Host host = new Host();
		OrderDetail order = (OrderDetail) singleRider(host, R.id.lly_order);
		// The count is that of the chosen riders.
		order.findViewById(R.id.iv_plus).performClick();
		// The count here is fixed by the chosen riders, so plus is refused with a toast and stays
		// at one.
		assertEquals(order.getString(R.string.order_count_not_setting), ShadowToast.getTextOfLatestToast());
		assertEquals("1 位司机", text(order, R.id.tv_call_count));
		// After-pay is tapped where the screen shows it.
		View after = order.findViewById(R.id.lly_paytype2);
		// getLocationInWindow gives the view's top-left in window pixels; adding half its width
		// and height taps its centre through the decor view, so layout and hit-testing decide what
		// is clicked.
		int[] at = new int[2];
		after.getLocationInWindow(at);
		tap(order.getWindow().getDecorView(), at[0] + after.getWidth() / 2, at[1] + after.getHeight() / 2);
		host.settle();
		assertTrue(order.findViewById(R.id.iv_paytype2).isSelected());
		destination(host, order, R.id.tv_dmemo, "外滩");
		assertTrue(host.waitFor(() -> text(order, R.id.tv_cost).length() > 0));
		assertEquals("1.92km", text(order, R.id.tv_distance));
		order.findViewById(R.id.iv_ok).performClick();
		assertTrue(host.waitFor(() -> "下单成功，已通知您选择的 1 位司机".equals(ShadowToast.getTextOfLatestToast())));
		host.advance(Duration.ofMillis(3500));
		assertTrue(host.top() instanceof TabMain);
		assertTrue(orders().contains("\"riders\":\"1002$\""));
	}

	@Test
	public void mileageIsCheckedBeforeItIsUsed() {
		Host host = new Host();
		OrderDetail order = (OrderDetail) singleRider(host, R.id.lly_order);
		// mMile is in hundredths: 1000 is the 10.00 shown on the mile screen.
		assertTrue(host.waitFor(() -> order.mMile == 1000));
		// With pay type 2 selected the mile field refuses with a hint toast; after pay type 1 it
		// opens the mile screen.
		order.findViewById(R.id.lly_paytype2).performClick();
		order.findViewById(R.id.tv_mile).performClick();
		host.settle();
		assertEquals(order.getString(R.string.order_info_mile_hint2), ShadowToast.getTextOfLatestToast());
		order.findViewById(R.id.lly_paytype1).performClick();
		order.findViewById(R.id.tv_mile).performClick();
		host.settle();
		Activity mile = host.top();
		assertEquals("可用积分 10.00", text(mile, R.id.tv_sum_mile));
		EditText use = (EditText) mile.findViewById(R.id.et_use_mile);
		// Paired by index: "" and "." get failure1, "2.555" gets failure2 and "10.01", over the
		// 10.00 balance, gets failure3.
		int[] refusals = { R.string.mile_failure1, R.string.mile_failure1, R.string.mile_failure2, R.string.mile_failure3 };
		String[] inputs = { "", ".", "2.555", "10.01" };
		for (int i = 0; i < inputs.length; i++) {
			use.setText(inputs[i]);
			mile.findViewById(R.id.iv_ok).performClick();
			assertEquals(mile.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
		}
		// A valid amount closes the mile screen and shows on the order.
		use.setText("2.10");
		mile.findViewById(R.id.iv_ok).performClick();
		host.settle();
		assertEquals("使用积分 2.10", text(order, R.id.tv_mile));
		// The order takes the chosen amount off the balance.
		order.findViewById(R.id.iv_ok).performClick();
		assertTrue(host.waitFor(() -> "下单成功，已通知您选择的 1 位司机".equals(ShadowToast.getTextOfLatestToast())));
		// The server balance drops from 1000 to 790 hundredths: 1000 − 210 for the 2.10 used.
		assertTrue(Host.request(Procedure.APP_MILE_GET1, "id=" + ObjectManager.getInstance().Login.ID).contains("\"MILE\":790"));
	}

	@Test
	public void reservedCallIsOrderedForTheChosenTime() {
		Host host = new Host();
		home(host);
		DialogReserveOrder reserve = (DialogReserveOrder) host.start(DialogReserveOrder.class);
		// The first ten characters are the yyyy-MM-dd date part of the preset time.
		String today = text(reserve, R.id.tv_time).substring(0, 10);
		reserve.findViewById(R.id.iv_plus).performClick();
		reserve.findViewById(R.id.tv_time).performClick();
		host.settle();
		DialogDateTime picker = (DialogDateTime) host.top();
		// btnsettime switches to the time picker, where the hour and minute are set.
		picker.findViewById(R.id.btnsettime).performClick();
		picker.mTimePicker.setHour(23);
		picker.mTimePicker.setMinute(45);
		picker.findViewById(R.id.btn_ok).performClick();
		host.settle();
		assertEquals(today + " 23:45", text(reserve, R.id.tv_time));
		reserve.findViewById(R.id.iv_ok).performClick();
		assertTrue(host.waitFor(() -> "下单成功，订单号 30001".equals(ShadowToast.getTextOfLatestToast())));
		host.advance(Duration.ofMillis(3500));
		assertTrue(host.top() instanceof TabMain);
		String orders = orders();
		// The stored order carries the chosen time and a count of 2 after one plus.
		assertTrue(orders, orders.contains("\"calltime\":\"" + today + " 23:45\"") && orders.contains("\"OrderCount\":2,"));
	}

	@Test
	public void dateTimePickerOpensOnTheGivenTimeAndReturnsTheChosenOne() {
		Host host = new Host();
		OrderInfo info = (OrderInfo) singleRider(host, 0);
		String given = text(info, R.id.tv_stime);
		info.findViewById(R.id.lly_stime).performClick();
		host.settle();
		DialogDateTime picker = (DialogDateTime) host.top();
		// The picker opens on the time the field showed; getMonth counts from zero, hence the +1.
		assertEquals(given, String.format("%04d-%02d-%02d %02d:%02d", picker.mDatePicker.getYear(), picker.mDatePicker.getMonth() + 1,
				picker.mDatePicker.getDayOfMonth(), picker.mTimePicker.getHour(), picker.mTimePicker.getMinute()));
		assertEquals(View.VISIBLE, picker.mDatePicker.getVisibility());
		assertEquals(View.INVISIBLE, picker.mTimePicker.getVisibility());
		picker.findViewById(R.id.btnsettime).performClick();
		assertEquals(View.INVISIBLE, picker.mDatePicker.getVisibility());
		assertEquals(View.VISIBLE, picker.mTimePicker.getVisibility());
		// The time button is disabled while the time picker shows.
		assertFalse(picker.findViewById(R.id.btnsettime).isEnabled());
		picker.mTimePicker.setHour(7);
		picker.mTimePicker.setMinute(5);
		picker.findViewById(R.id.btnsetdate).performClick();
		// updateDate takes a zero-based month, so 4 gives the fifth month, shown as 05 with the
		// 07:05 time set before switching.
		picker.mDatePicker.updateDate(2030, 4, 6);
		picker.findViewById(R.id.btn_ok).performClick();
		host.settle();
		assertEquals("2030-05-06 07:05", text(info, R.id.tv_stime));
		// Started without a time, it opens on the current one.
		DialogDateTime now = (DialogDateTime) host.start(DialogDateTime.class);
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), now.mDatePicker.getYear());
	}

	@Test
	public void callButtonsDialTheNumbersTheyShow() {
		Host host = new Host();
		HomeActivity home = home(host);
		home.findViewById(R.id.btn_call_center).performClick();
		AlertDialog center = dialog(host);
		// The centre dialog's message contains the number it dials.
		assertTrue(shadowOf(center).getMessage().toString().contains("4000000000"));
		center.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals("tel:4000000000", host.external.get(host.external.size() - 1).getDataString());

		home.findViewById(R.id.btn_call_repair).performClick();
		AlertDialog repair = dialog(host);
		assertEquals("021-6288-1234", shadowOf(repair).getMessage().toString());
		repair.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent call = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialled URI drops the dashes shown in the message.
		assertEquals("tel:02162881234", call.getDataString());

		// No rider near the airport: the list offers the call centre.
		host.advance(Duration.ofSeconds(10));
		// A fix where no rider is near; waitFor holds until the start's address follows it.
		host.gpsFix(31.143378, 121.805214, 10);
		ItemLocate start = RiderCallTest.start();
		assertTrue(host.waitFor(() -> start.getText().equals("上海市浦东新区启航路900号")));
		// With no rider the detail button offers the call centre instead of a list, and its
		// confirm button dials the centre.
		home.findViewById(R.id.btn_call_detail).performClick();
		AlertDialog none = dialog(host);
		assertEquals(home.getString(R.string.no_rider_service_center_tel_title), shadowOf(none).getTitle().toString());
		none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals("tel:4000000000", host.external.get(host.external.size() - 1).getDataString());
	}
}
