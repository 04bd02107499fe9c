/*
 * Checks which screen Intro leads to at start-up under each phone state: a stored and accepted
 * sign-in, no network, GPS off on a first run, a stored sign-in that no longer fits the device or
 * that the server refuses, and an empty server reply. Each test sets the phone through Robolectric
 * shadows, and sometimes the StubServer's answers, before starting Intro. It then waits for the
 * outcome, because Intro decides only after replies arrive on background threads.
 */
package com.daltalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;

import com.daltalia.host.Host;
import com.daltalia.manager.ObjectManager;
import com.daltalia.manager.SQLiteManager;
import com.daltalia.tab.TabMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/** Start-up: each branch Intro takes. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void storedSignInLogsInToTheTabs() {
		Host host = new Host();
		// A phone without a mobile radio, on wifi.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null entry for the mobile type, rather than a disconnected one, so Intro must cope
		// with the type being absent.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// signedIn returns the screen Intro reached. The login held in ObjectManager must show
		// AUTHSTATE 1 and the same phone.
		assertTrue(host.signedIn("13900001111") instanceof TabMain);
		assertEquals(1, ObjectManager.getInstance().Login.AUTHSTATE);
		assertEquals("13900001111", ObjectManager.getInstance().Login.Phone);

		// Another GOMAIN from the server opens the simple home instead.
		StubServer.setGoMain("13900001111", 1);
		// Intro runs again on the same stored sign-in, and the new GOMAIN answer changes the
		// destination.
		host.start(Intro.class);
		assertTrue(host.waitFor(() -> host.top() instanceof HomeSimpleActivity));
	}

	@Test
	public void withoutNetworkTheSimpleHomeOpensExitable() {
		Host host = new Host();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types are reported disconnected, so Intro finds no connection at all.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		HomeSimpleActivity home = (HomeSimpleActivity) host.start(Intro.class);
		// The simple home is opened with EXITABLE set to true.
		assertTrue(home.getIntent().getBooleanExtra("EXITABLE", false));
		// Without a login the service-centre call dials the app's own centre number.
		LocateTest.callCentre(host, home, R.id.btn_call_center);
	}

	@Test
	public void gpsOffAsksFirstThenTheFirstRunShowsTheWelcomePages() {
		Host host = new Host();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Host's constructor enables GPS, so it is switched off here, after the Host is built.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.start(Intro.class);
		assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.gps_title), shadowOf(gps).getTitle().toString());
		// The negative button declines the GPS prompt. Because the welcome flag was never set,
		// Intro then shows the welcome pages.
		gps.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertTrue(host.top() instanceof Welcome);
	}

	@Test
	public void aSignInStoredForAnotherDeviceOrRefusedByTheServerLeadsToAuth() {
		Host host = new Host();
		host.signedIn("13900001111");
		// The stored device code no longer matches this phone.
		SQLiteManager.getInstance(app).insert("13900001111", "another-device", SQLiteManager.getInstance(app).find("AUTH_NUM"));
		// The stored device code no longer equals Util.getAuthCode, so Intro sends the user back
		// to Auth.
		host.start(Intro.class);
		assertTrue(host.waitFor(() -> host.top() instanceof Auth));

		// A second Host resets the singletons and stub server, like a new process.
		Host again = new Host();
		// The server does not know this auth number: AUTHSTATE 0.
		again.signedIn("13900002222");
		// Stores an auth number the stub server never issued, so the server answers AUTHSTATE 0.
		SQLiteManager.getInstance(app).insert("13900002222", com.daltalia.util.Util.getAuthCode(app), "99999999");
		again.start(Intro.class);
		assertTrue(again.waitFor(() -> again.top() instanceof Auth));
		assertEquals(0, ObjectManager.getInstance().Login.AUTHSTATE);
	}

	@Test
	public void anEmptyReplyBecomesTheErrorAlert() {
		Host host = new Host();
		host.start(Intro.class);
		// Feeds an empty body for the version check straight into ReceiveManager. settle then lets
		// the alert show.
		com.daltalia.http.ReceiveManager.getInstance().recv(com.daltalia.http.Procedure.APP_GETVERSION1, "");
		host.settle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals(app.getString(R.string.error), shadowOf(alert).getTitle().toString());
		Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		assertNotNull(ok);
	}
}
