/*
 * Tests the start-point picker and holds static helpers that the other map-screen tests import: a
 * signed-in host with a GPS fix, opening a screen in a given mode, reading the map centre,
 * comparing points with a tolerance, tapping the map or its popup, searching, speaking to the
 * recogniser and calling the service centre. Points are GeoPoint values in microdegrees, latitude
 * first. The tests check that a searched or tapped place moves the map and its address, that a
 * confirmed start is stored as user-chosen and outlasts later GPS fixes, that only the GPS button
 * replaces it with the fix, and that spoken words become a suggestions list.
 */
package com.daltalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.daltalia.host.Host;
import com.daltalia.manager.BaiduGeocoderManager;
import com.daltalia.manager.ObjectManager;
import com.daltalia.object.DataLocate.Mode;
import com.daltalia.object.DataLocate.Type;
import com.daltalia.object.ItemLocate;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pick the start point on Locate; the helpers drive any of the map screens. */
@RunWith(RobolectricTestRunner.class)
public class LocateTest {
	// Places of stubs/data/places.txt (microdegrees).
	static final GeoPoint PEOPLES_SQUARE = new GeoPoint(31231706, 121472644);
	/**
	 * The constructor takes latitude then longitude, each times one million; this point is
	 * 31.240159, 121.490317 in degrees.
	 */
	static final GeoPoint BUND = new GeoPoint(31240159, 121490317);
	static final GeoPoint PEARL_TOWER = new GeoPoint(31239703, 121499718);
	static final GeoPoint XUJIAHUI = new GeoPoint(31195540, 121437170);

	/** A signed-in customer whose phone has a fix near People's Square. */
	static Host located() {
		// Every test here starts from this helper, so the start point exists before any picker
		// opens.
		Host host = new Host();
		host.signedIn("13900001111");
		// The fix is given in degrees; the first test expects the picker to open near 31231800,
		// 121472700 in microdegrees.
		host.gpsFix(31.2318, 121.4727, 12f);
		return host;
	}

	static <T extends Activity> T open(Host host, Class<T> cls, Mode mode) {
		// The screen reads its mode from the "MODE_KEY" extra; host.start returns the launched
		// activity, cast to the requested class.
		return cls.cast(host.start(new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("MODE_KEY", mode)));
	}

	static GeoPoint centre(MapView map) {
		// Projects the map view's middle pixel back to a GeoPoint, so the result follows wherever
		// the map has scrolled.
		return map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
	}

	/** Within a few pixels at the pickers' zoom. */
	static void assertAt(GeoPoint expected, GeoPoint actual) {
		// Expected 31240159 and actual 31240400 differ by 241, under 300, and pass; the message
		// shows the actual point when it fails.
		assertTrue("at " + actual.getLatitudeE6() + "," + actual.getLongitudeE6(),
				Math.abs(expected.getLatitudeE6() - actual.getLatitudeE6()) < 300
						&& Math.abs(expected.getLongitudeE6() - actual.getLongitudeE6()) < 300);
	}

	static void tap(Host host, MapView map, int x, int y) {
		// Settling after the touch lets handlers run and screens start before the caller checks
		// anything.
		RiderCallTest.tap(map, x, y);
		host.settle();
	}

	/** Taps the popup the screen shows above point (one thirty-second of the screen height up). */
	static void tapPopup(Host host, MapView map, GeoPoint point, TextView popup) {
		// With an 800-pixel display and a 40-pixel popup, the tap lands 800/32 + 40/2 = 25 + 20 =
		// 45 pixels above the projected point, on the popup's middle.
		Point p = map.getProjection().toPixels(point, null);
		int above = ((Activity) map.getContext()).getWindowManager().getDefaultDisplay().getHeight() / 32;
		tap(host, map, p.x, p.y - above - popup.getHeight() / 2);
	}

	static void search(Host host, Activity screen, String text) {
		((EditText) screen.findViewById(R.id.ed_locate_search)).setText(text);
		// Settling lets the search reply move the map and update the popup before the caller
		// checks.
		screen.findViewById(R.id.btn_locate_search).performClick();
		host.settle();
	}

	static AlertDialog dialog() {
		// Robolectric keeps the most recently shown AlertDialog even after it is dismissed, so
		// callers read it straight after the action that shows one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(Dialog dialog) {
		// String.valueOf turns a null title into "null" instead of throwing.
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	/** The user says text to the recogniser the screen opened; returns the suggestions dialog. */
	static AlertDialog speak(Host host, Activity screen, String text) {
		screen.findViewById(R.id.btn_locate_mic).performClick();
		host.settle();
		// host.external collects the intents sent outside the app; the last one is the recogniser
		// request the mic click just started.
		Intent speech = host.external.get(host.external.size() - 1);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		assertEquals("cmn-Hans-CN", speech.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		// Hands the screen a result as if the recogniser had heard text, as a one-element results
		// list.
		shadowOf(screen).receiveResult(speech, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(text))));
		// Waits until the latest dialog is the search results; every progress dialog shown on the
		// way must be closed by then.
		assertTrue(host.waitFor(() -> "搜索结果".equals(title(dialog()))));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse("progress closed", d instanceof ProgressDialog && d.isShowing());
		}
		return dialog();
	}

	/** A phone button (the title bar's or 客服中心): the service-centre dialog, whose call button dials the centre. */
	static void callCentre(Host host, Activity screen, int button) {
		// The dialog is read without settling, so it has to appear during the click itself.
		screen.findViewById(button).performClick();
		assertEquals("客服中心", title(dialog()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent call = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialled URI must be the tel: form of the number the centre dialog offers.
		assertEquals("tel:4000000000", call.getDataString());
	}

	@Test
	public void searchOrTapAPlaceAndConfirmItAsTheStart() {
		Host host = located();
		Locate locate = open(host, Locate.class, Mode.Start);
		assertEquals("选择出发地", ((TextView) locate.findViewById(R.id.tv_title)).getText().toString());
		// Opens on the start point found by GPS, with its address.
		assertAt(new GeoPoint(31231800, 121472700), centre(locate.mMapView));
		// The popup shows the address of the GPS start point.
		assertEquals("上海市黄浦区人民大道200号", locate.mPopupTxt.getText().toString());

		search(host, locate, "外滩");
		assertAt(BUND, centre(locate.mMapView));
		assertEquals("上海市黄浦区中山东一路", locate.mPopupTxt.getText().toString());

		// A tap at the map's right edge, towards the Pearl Tower: the map goes there with its address.
		tap(host, locate.mMapView, locate.mMapView.getWidth() - 10, locate.mMapView.getHeight() / 2);
		// The tap moves mMovePoint and the map recentres on it, so the centre is compared with
		// mMovePoint rather than a fixed place.
		assertAt(locate.mMovePoint, centre(locate.mMapView));
		assertEquals("上海市浦东新区世纪大道1号", locate.mPopupTxt.getText().toString());

		tapPopup(host, locate.mMapView, locate.mMovePoint, locate.mPopupTxt);
		assertEquals("选择位置", title(dialog()));
		// startsWith allows the message to carry more text after the address.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("上海市浦东新区世纪大道1号"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertFalse(host.top() instanceof Locate);
		ItemLocate start = ObjectManager.getInstance().Locate.getLocate(Mode.Start);
		assertEquals("上海市浦东新区世纪大道1号", start.getText());
		// getType returns an int, so the enum's ordinal is compared: a confirmed pick is stored as
		// Type.User.
		assertEquals(Type.User.ordinal(), start.getType());
		assertAt(locate.mMovePoint, start.getGeoPoint());
	}

	@Test
	public void tooShortTextOrAnUnknownPlaceLeavesTheMapWhereItIs() {
		Host host = located();
		Locate locate = open(host, Locate.class, Mode.Start);
		GeoPoint before = centre(locate.mMapView);
		EditText field = (EditText) locate.findViewById(R.id.ed_locate_search);

		// Spaces around a single character don't count towards the two-character minimum, so the
		// field shows an error and nothing is searched.
		search(host, locate, " 滩 ");
		assertEquals("请至少输入两个字", String.valueOf(field.getError()));
		// An unknown place clears the error but finds nothing, so the map and popup stay as they
		// were.
		search(host, locate, "火星基地");
		assertEquals(null, field.getError());
		assertAt(before, centre(locate.mMapView));
		assertEquals("上海市黄浦区人民大道200号", locate.mPopupTxt.getText().toString());
	}

	@Test
	public void aChosenStartStaysThroughLaterFixesUntilTheGpsButton() {
		Host host = located();
		Locate locate = open(host, Locate.class, Mode.Start);
		search(host, locate, "外滩");
		tapPopup(host, locate.mMapView, locate.mMovePoint, locate.mPopupTxt);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();

		host.advance(Duration.ofSeconds(11));
		host.gpsFix(31.2233, 121.4459, 12f);
		// After the new fix the stored start keeps its chosen text and User type; a GPS fix does
		// not overwrite a user choice.
		ItemLocate start = ObjectManager.getInstance().Locate.getLocate(Mode.Start);
		assertEquals("上海市黄浦区中山东一路", start.getText());
		assertEquals(Type.User.ordinal(), start.getType());

		// A freshly opened picker centres on the stored start, not on the fix.
		locate = open(host, Locate.class, Mode.Start);
		assertAt(BUND, centre(locate.mMapView));
		host.advance(Duration.ofSeconds(11));
		host.gpsFix(31.1955, 121.4372, 12f);
		search(host, locate, "人民广场");
		// "My location" still goes to the chosen start, not to the new fix.
		locate.findViewById(R.id.btn_mylocation).performClick();
		assertAt(BUND, centre(locate.mMapView));

		// The GPS button asks for confirmation, then replaces the start with the latest fix and
		// its address, stored as Type.Gps.
		locate.findViewById(R.id.btn_gpslocation).performClick();
		assertEquals("选择位置", title(dialog()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertAt(XUJIAHUI, centre(locate.mMapView));
		assertEquals("上海市徐汇区肇嘉浜路1111号", locate.mPopupTxt.getText().toString());
		start = ObjectManager.getInstance().Locate.getLocate(Mode.Start);
		assertEquals(Type.Gps.ordinal(), start.getType());
		assertEquals("上海市徐汇区肇嘉浜路1111号", start.getText());
	}

	@Test
	public void spokenWordsBecomeSuggestionsAndTheTitleBarCallsTheCentre() {
		Host host = located();
		Locate locate = open(host, Locate.class, Mode.Start);
		AlertDialog suggestions = speak(host, locate, "公园");
		// Entry 1 reads "name, address"; choosing it centres on its point and the popup shows only
		// the address.
		assertEquals(2, suggestions.getListView().getCount());
		assertEquals("世纪公园, 上海市浦东新区锦绣路1001号", suggestions.getListView().getAdapter().getItem(1));
		shadowOf(suggestions).clickOnItem(1);
		host.settle();
		assertAt(new GeoPoint(31215900, 121551300), centre(locate.mMapView));
		assertEquals("上海市浦东新区锦绣路1001号", locate.mPopupTxt.getText().toString());

		// A recogniser that heard nothing returns no list.
		locate.findViewById(R.id.btn_locate_mic).performClick();
		host.settle();
		// RESULT_NO_MATCH with null data gives the speech-failure toast instead of a list.
		shadowOf(locate).receiveResult(host.external.get(host.external.size() - 1), RecognizerIntent.RESULT_NO_MATCH, null);
		assertEquals(locate.getString(R.string.locate_speech_failure), ShadowToast.getTextOfLatestToast());

		callCentre(host, locate, R.id.titlebar_panel_right);
		// Calling leaves the app through an external intent, so the picker stays on top.
		assertSame(locate, host.top());
		// A search answered after the screen has closed finds no map.
		locate.findViewById(R.id.titlebar_panel_left).performClick();
		host.settle();
		// Builds a geocoder request with the closed screen's handler, so its reply arrives after
		// the screen is destroyed; settling must not throw.
		new BaiduGeocoderManager(locate.mFindHandler, locate, "外滩", "上海");
		host.settle();
		assertTrue(locate.isDestroyed());
	}
}
