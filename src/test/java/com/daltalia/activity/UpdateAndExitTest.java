/*
 * Covers the update dialog that Intro shows when the StubServer reports version 121, and the
 * download that follows acceptance in three forms: complete, sent without a length, and cut short.
 * It also covers the exit prompt raised by the back key. The second argument of setVersion decides
 * whether Later is offered: 0 shows it, 1 hides it. Downloads run as AsyncTasks, so results are
 * awaited with waitFor. The install intent has no component, so it lands in Host.external.
 */
package com.daltalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.daltalia.host.Host;
import com.daltalia.host.HostShadows.HostActivityManager;
import com.daltalia.service.BackgroundService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** App update and exit. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndExitTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void anUpdateIsDownloadedHandedToTheInstallerAndIntroCloses() {
		Host host = new Host();
		StubServer.setVersion(121, 0);
		Intro intro = (Intro) host.start(Intro.class);
		AlertDialog update = updateDialog(host);
		// With the second argument 0, the Later button is visible.
		assertTrue(update.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE);
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The first outside intent is the installer's VIEW intent. Its file must exist and be
		// non-empty.
		assertTrue(host.waitFor(() -> !host.external.isEmpty()));
		Intent install = host.external.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new java.io.File(install.getData().getPath()).length() > 0);
		// After two more seconds, HostActivityManager.packageRestarted must turn true and Intro
		// must be finishing.
		host.advance(Duration.ofSeconds(2));
		assertTrue(host.waitFor(() -> HostActivityManager.packageRestarted));
		assertTrue(intro.isFinishing());
	}

	@Test
	public void anUpdateSentWithoutItsLengthIsInstalled() {
		Host host = new Host();
		// Chunked mode sends the package without a length, and it must still be installed.
		StubServer.setUpdateMode("chunked");
		acceptUpdate(host);
		assertTrue(host.waitFor(() -> !host.external.isEmpty()));
		assertTrue(new java.io.File(host.external.get(0).getData().getPath()).length() > 0);
	}

	@Test
	public void anUpdateCutShortIsNotInstalled() {
		Host host = new Host();
		// Cut mode ends the body early. Only the auto_update_fail toast follows, and no install
		// intent is sent.
		StubServer.setUpdateMode("cut");
		acceptUpdate(host);
		assertTrue(host.waitFor(() -> app.getString(R.string.auto_update_fail).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(host.external.isEmpty());
	}

	/**
	 * Shared by the download tests: it offers version 121 and accepts it with the positive button.
	 */
	private static void acceptUpdate(Host host) {
		StubServer.setVersion(121, 0);
		host.start(Intro.class);
		updateDialog(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aForcedUpdateOffersNoLater() {
		Host host = new Host();
		StubServer.setVersion(121, 1);
		host.start(Intro.class);
		// With the second argument 1, the update is forced and Later is not shown.
		assertTrue(updateDialog(host).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != android.view.View.VISIBLE);
	}

	@Test
	public void yesOnTheExitPromptClosesTheApp() {
		Host host = new Host();
		host.start(Intro.class);
		host.back();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.exit_title), shadowOf(exit).getTitle().toString());
		// The negative button keeps the app running. On this first run, Intro has moved on to
		// Welcome.
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertTrue(host.top() instanceof Welcome);

		host.back();
		// Confirming exit sets packageRestarted, stops BackgroundService and leaves no activity on
		// the stack.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(host.waitFor(() -> HostActivityManager.packageRestarted));
		assertNull(host.service(BackgroundService.class));
		assertNull(host.top());
	}

	/**
	 * Waits for the first dialog and checks it is the update dialog by its title.
	 */
	private static AlertDialog updateDialog(Host host) {
		assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_update), shadowOf(dialog).getTitle().toString());
		return dialog;
	}
}
