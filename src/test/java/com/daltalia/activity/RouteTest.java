/*
 * Tests the way-point screen Route, reusing LocateTest's located host, places and map helpers.
 * route stores a user-chosen destination in the shared DataLocate and starts Route. Each test then
 * reads the drawn route from the overlay's private mPoints: start first, destination last, way
 * points in between in the order they were added. addWayPoint confirms the popup of the last
 * searched or tapped point, so it must follow a search or tap.
 */
package com.daltalia.activity;

import static com.daltalia.activity.LocateTest.BUND;
import static com.daltalia.activity.LocateTest.PEARL_TOWER;
import static com.daltalia.activity.LocateTest.assertAt;
import static com.daltalia.activity.LocateTest.centre;
import static com.daltalia.activity.LocateTest.dialog;
import static com.daltalia.activity.LocateTest.search;
import static com.daltalia.activity.LocateTest.tap;
import static com.daltalia.activity.LocateTest.tapPopup;
import static com.daltalia.activity.LocateTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.mapapi.search.MKPlanNode;
import com.daltalia.host.Host;
import com.daltalia.manager.BaiduGeocoderManager;
import com.daltalia.manager.ObjectManager;
import com.daltalia.object.DataLocate;
import com.daltalia.object.DataLocate.Mode;
import com.daltalia.object.DataLocate.Type;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Way points on Route: the route from the start through the way points to the destination. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	/** Start found by GPS near People's Square, destination chosen (as Locate saves it): dest. */
	private static Route route(Host host, String dest) {
		// The destination must be in DataLocate before Route starts; only its text varies by test,
		// and the last test relies on these coordinates alone.
		ObjectManager.getInstance().Locate.setLocate(dest, 31.239703, 121.499718, Type.User, Mode.Dest, 0);
		Route route = (Route) host.start(new Intent(RuntimeEnvironment.getApplication(), Route.class));
		host.settle();
		return route;
	}

	/** The points of the route drawn on the map. */
	private static List<GeoPoint> drawn(Route route) {
		// Reads the overlay's private mPoints by reflection; size 2 means start and destination
		// only.
		return ReflectionHelpers.getField(route.mRouteOverlay, "mPoints");
	}

	/** Taps the popup of the point just searched or tapped, and says yes to the way point. */
	private static void addWayPoint(Host host, Route route) {
		tapPopup(host, route.mMapView, route.mMovePoint, route.mPopupTxt);
		// The popup tap must raise the add dialog; accepting adds the point, and settling redraws
		// the route.
		assertEquals("添加途经点", title(dialog()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	private static DataLocate locate() {
		return ObjectManager.getInstance().Locate;
	}

	@Test
	public void wayPointsAddedBySearchOrTapAreDeletedOneOrAllAndTheRouteFollows() {
		Host host = LocateTest.located();
		Route route = route(host, "上海市浦东新区世纪大道1号");
		assertEquals("设置途经点", ((android.widget.TextView) route.findViewById(R.id.tv_title)).getText().toString());
		// With no way points, index 1 is the destination.
		assertEquals(2, drawn(route).size());
		assertAt(PEARL_TOWER, drawn(route).get(1));
		assertEquals(View.GONE, route.findViewById(R.id.btn_del_waypoint).getVisibility());

		search(host, route, "外滩");
		assertAt(BUND, centre(route.mMapView));
		assertEquals("上海市黄浦区中山东一路", route.mPopupTxt.getText().toString());
		addWayPoint(host, route);
		assertEquals(1, locate().getWayPointCnt());
		assertEquals(3, drawn(route).size());
		// The way point goes in before the destination, at index 1.
		assertAt(BUND, drawn(route).get(1));

		// A tap 60 px left of the Bund: its address, then a second way point.
		tap(host, route.mMapView, route.mMapView.getWidth() / 2 - 60, route.mMapView.getHeight() / 2);
		GeoPoint tapped = route.mMovePoint;
		assertEquals("上海市黄浦区中山东一路", route.mPopupTxt.getText().toString());
		addWayPoint(host, route);
		assertEquals(4, drawn(route).size());
		// The newer way point follows the first, at index 2.
		assertAt(tapped, drawn(route).get(2));
		assertEquals(View.VISIBLE, route.findViewById(R.id.btn_del_waypoint).getVisibility());

		// A tap on the first way point's marker deletes it.
		Point p = route.mMapView.getProjection().toPixels(BUND, null);
		// Tapping 4 px above the projected Bund point hits its marker.
		tap(host, route.mMapView, p.x, p.y - 4);
		assertEquals("删除途经点", title(dialog()));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(1, locate().getWayPointCnt());
		assertEquals(3, drawn(route).size());
		// Removing the first way point shifts the tapped one to index 1.
		assertAt(tapped, drawn(route).get(1));

		route.findViewById(R.id.btn_del_waypoint).performClick();
		assertEquals("要删除全部途经点吗？", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(0, locate().getWayPointCnt());
		assertEquals(2, drawn(route).size());
		assertEquals(View.GONE, route.findViewById(R.id.btn_del_waypoint).getVisibility());
	}

	@Test
	public void aSixthWayPointIsRefused() {
		Host host = LocateTest.located();
		Route route = route(host, "上海市浦东新区世纪大道1号");
		for (String place : new String[] { "外滩", "豫园", "新天地", "静安寺", "徐家汇" }) {
			search(host, route, place);
			addWayPoint(host, route);
		}
		// Five way points plus start and destination make 7 points.
		assertEquals(7, drawn(route).size());
		AlertDialog last = dialog();
		search(host, route, "陆家嘴");
		tapPopup(host, route.mMapView, route.mMovePoint, route.mPopupTxt);
		// No new dialog appears for a sixth: the latest dialog is still the one from the fifth
		// add.
		assertSame(last, dialog());
		assertEquals("最多只能添加5个途经点", ShadowToast.getTextOfLatestToast());
		assertEquals(5, locate().getWayPointCnt());
		assertEquals(7, drawn(route).size());
	}

	@Test
	public void spokenWordsBecomeSuggestionsOnRouteAndTheTitleBarCallsTheCentre() {
		Host host = LocateTest.located();
		Route route = route(host, "上海市浦东新区世纪大道1号");
		AlertDialog suggestions = LocateTest.speak(host, route, "广场");
		// The spoken word gives one suggestion, which centres the map on People's Square with its
		// address in the popup.
		assertEquals(1, suggestions.getListView().getCount());
		shadowOf(suggestions).clickOnItem(0);
		host.settle();
		assertAt(LocateTest.PEOPLES_SQUARE, centre(route.mMapView));
		assertEquals("上海市黄浦区人民大道200号", route.mPopupTxt.getText().toString());

		LocateTest.callCentre(host, route, R.id.titlebar_panel_right);
		// Calling the centre leaves Route on top.
		assertSame(route, host.top());
	}

	@Test
	public void aDestinationWithoutACityIsRoutedByItsPoint() {
		Host host = LocateTest.located();
		Route route = route(host, "东方明珠");
		assertSame(route, host.top());
		assertEquals(2, drawn(route).size());
		assertAt(PEARL_TOWER, drawn(route).get(1));
		assertFalse(route.isFinishing());
		assertTrue(route.mMapView.getOverlays().contains(route.mRouteOverlay));
		// A route answered after the screen has closed finds no map.
		route.findViewById(R.id.titlebar_panel_left).performClick();
		host.settle();
		MKPlanNode from = new MKPlanNode(), to = new MKPlanNode();
		from.pt = LocateTest.PEOPLES_SQUARE;
		to.pt = PEARL_TOWER;
		// A route answer sent to the closed screen's handler; settling must deliver it without
		// error, and the screen stays destroyed.
		new BaiduGeocoderManager(route.mFindHandler, route, "", from, "", to);
		host.settle();
		assertTrue(route.isDestroyed());
	}
}
