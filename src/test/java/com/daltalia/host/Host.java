package com.daltalia.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import com.daltalia.activity.Intro;
import com.daltalia.activity.R;
import com.daltalia.http.HttpManager;
import com.daltalia.http.Procedure;
import com.daltalia.http.ReceiveManager;
import com.daltalia.http.SendManager;
import com.daltalia.image.ImageManager;
import com.daltalia.manager.AppManager;
import com.daltalia.manager.ConfigManager;
import com.daltalia.manager.ObjectManager;
import com.daltalia.manager.SQLiteManager;
import com.daltalia.push.PushHttpManager;
import com.daltalia.push.PushSendManager;
import com.daltalia.util.Util;

import stubserver.StubServer;

/**
 * The host's part for tests and the start command: what Android does for the app. It starts the
 * activities and services the app asks for, keeps the back stack (covering, finishing, results,
 * CLEAR_TOP), hands intents for other apps to {@link #external}, grants the permissions a user
 * would and plays the phone's GPS. Replies come on background threads: {@link #waitFor} idles the
 * main looper until a condition holds.
 */
public class Host {
	/** The phone's identity, from which the app computes its device auth code. */
	public static final String DEVICE_ID = "860000000000001";
	public static final String SIM_SERIAL = "89860000000000000001";
	public final List<Intent> external = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final ArrayList<Entry> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** The app's AsyncTasks (requests, downloads) not yet done; settle waits for their replies. */
	private final AtomicInteger tasks = new AtomicInteger();

	/**
	 * One back-stack slot: caller and requestCode route a result back on finish; resumed tracks
	 * whether pause and stop already ran, so cover and uncover never run them twice.
	 */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Activity caller;
		Intent intent;
		int requestCode;
		boolean resumed;
	}

	public Host() {
		// Stub server and app singletons are reset before anything starts, so no state leaks in
		// from the previous test.
		StubServer.reset();
		resetProcess();
		// Each AsyncTask is counted from being queued until it ends, so settle knows replies are
		// still due; the finally keeps the count right when a task throws.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					tasks.decrementAndGet();
				}
			});
		});
		// The permissions a user would grant at the prompts.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE,
				Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(DEVICE_ID);
		shadowOf(tm).setSimSerialNumber(SIM_SERIAL);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/**
	 * Each test is a new process for the app: Robolectric keeps static fields between tests, so
	 * the app's singletons are dropped here (HttpManager stays, as IHttpListener holds it, and
	 * is joined to the new ones).
	 */
	private static void resetProcess() {
		// The old database helper is closed before its instance is dropped.
		SQLiteManager auth = ReflectionHelpers.getStaticField(SQLiteManager.class, "instance");
		if (auth != null) auth.close();
		for (Class<?> cls : new Class<?>[] { AppManager.class, ObjectManager.class, ConfigManager.class, SQLiteManager.class,
				ReceiveManager.class, SendManager.class, ImageManager.class, PushHttpManager.class, PushSendManager.class }) {
			ReflectionHelpers.setStaticField(cls, "instance", null);
		}
		// Re-runs init so the surviving HttpManager is joined to the new singletons.
		ReflectionHelpers.callInstanceMethod(HttpManager.getInstance(), "init");
		// Cleared so each test sees only its own package restart.
		HostShadows.HostActivityManager.packageRestarted = false;
	}

	/**
	 * A customer who has signed up on this phone before: the welcome pages were agreed to and
	 * the sign-in the server gave is stored. Returns the screen Intro leads to.
	 */
	public Activity signedIn(String phone) {
		ConfigManager.getInstance(app).set(R.string.key_app_welcome, true);
		request(Procedure.APP_AUTH_NUMBER1, "phone=" + phone);
		// Keeps the digits of "result"; without a match the whole reply is kept unchanged.
		String authNum = request(Procedure.APP_AUTH_REQUEST1, "phone=" + phone, "authnum=" + StubServer.lastAuthCode(phone))
				.replaceAll(".*\"result\":\"([0-9]+)\".*", "$1");
		SQLiteManager.getInstance(app).insert(phone, Util.getAuthCode(app), authNum);
		start(Intro.class);
		// Intro moves on after a background reply; after 10 s the top is returned even if it is
		// still Intro.
		waitFor(() -> !(top() instanceof Intro));
		return top();
	}

	/** Sends a request to the dispatch server as the app builds it, and returns the reply. */
	public static String request(Procedure proc, String... params) {
		// Runs on the calling thread, not as an AsyncTask, so it is not counted in tasks.
		try (InputStream in = SendManager.getInstance().get(proc, params).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Starts an activity as the launcher or another app would, and follows what it starts. */
	public Activity start(Intent intent) {
		// No caller and request code -1, so no result is ever delivered for this start.
		launch(intent, null, -1);
		settle();
		return top();
	}

	public Activity start(Class<? extends Activity> cls) {
		return start(new Intent(app, cls));
	}

	public Activity top() {
		// Null once the stack is empty, as after exit.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T> T find(Class<T> cls) {
		// Searched from the top, so the newest instance wins.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (cls.isInstance(stack.get(i).controller.get())) return (T) stack.get(i).controller.get();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls.getName());
		return c == null ? null : (T) c.get();
	}

	/** The phone's GPS reports a fix. */
	public void gpsFix(double lat, double lng, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		// Both wall time and elapsed-realtime are set, as a location fix is expected to carry
		// both.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		settle();
	}

	/** An SMS arrives: the SMS_RECEIVED broadcast with the message as a GSM (3GPP) PDU. */
	public void smsReceived(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER
		// The address length counts digits, not bytes: 8 for "10690000".
		pdu.write(from.length());
		// 0x81: type of number unknown, telephone numbering plan.
		pdu.write(0x81);
		// Digits are packed two per byte, low nibble first, and an odd count pads the last high
		// nibble with 0xF; "10690000" gives 0x01 0x96 0x00 0x00.
		for (int i = 0; i < from.length(); i += 2) {
			int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
			pdu.write((high << 4) | (from.charAt(i) - '0'));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x08); // UCS-2 text
		pdu.write(new byte[] { 0x62, 0x21, 0x21, 0x21, 0, 0, 0 }, 0, 7); // 2026-12-12 12:00:00
		// For UCS-2 the length byte counts octets: "4321" is 8.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		app.sendBroadcast(intent);
		settle();
	}

	/** The back key, through the top screen's window (a tab's screen gets it inside its group). */
	public void back() {
		// Both halves of the key press, as a real key delivers them.
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** Lets time pass on the main thread (timers, polls). */
	public void advance(Duration duration) {
		// idleFor moves the looper's clock forward so timers fire; settle then lets replies land.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		settle();
	}

	/** Idles the main looper, waiting for replies, until the condition holds (10 s at most). */
	public boolean waitFor(BooleanSupplier condition) {
		// Wall clock, because the replies come from real threads.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			settle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			sleep();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs what is due on the main thread, once the app's tasks have posted their replies there
	 * (60 s at most), and carries out what the app asked of the system.
	 */
	public void settle() {
		// A pass repeats until nothing changes, as each step can lead to more: a started activity
		// posts work, a finished one returns a result.
		ShadowApplication shadowApp = shadowOf(app);
		long end = System.currentTimeMillis() + 60000;
		boolean changed = true;
		while (changed) {
			shadowOf(Looper.getMainLooper()).idle();
			changed = false;
			// Past the 60 s deadline the loop goes on without waiting for the remaining tasks.
			while (tasks.get() > 0 && System.currentTimeMillis() < end) {
				sleep();
				changed = true;
			}
			Intent service;
			while ((service = shadowApp.getNextStartedService()) != null) {
				startService(service);
				changed = true;
			}
			while ((service = shadowApp.getNextStoppedService()) != null) {
				ServiceController<? extends Service> c = services.remove(service.getComponent().getClassName());
				if (c != null) c.destroy();
				changed = true;
			}
			// Iterates over a copy, because entries are removed along the way.
			for (String name : new ArrayList<>(services.keySet())) {
				if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
					services.remove(name).destroy();
					changed = true;
				}
			}
			IntentForResult started = shadowApp.getNextStartedActivityForResult();
			if (started != null) {
				// The same start is also recorded in the plain queue; dropping it there keeps the
				// two queues in step.
				shadowApp.getNextStartedActivity();
				// The caller is the current top; one activity start is handled per pass.
				launch(started.intent, top(), started.requestCode);
				changed = true;
			}
			// One finished activity per pass, then the loop runs again, because removal shifts
			// indexes and may start or finish others.
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().isFinishing()) {
					finish(i);
					changed = true;
					break;
				}
			}
		}
	}

	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			// Created once per class; later starts deliver onStartCommand to the same instance.
			c = Robolectric.buildService(classOf(name).asSubclass(Service.class), intent).create();
			services.put(name, c);
		}
		c.withIntent(intent).startCommand(0, 1);
	}

	private void launch(Intent intent, Activity caller, int requestCode) {
		// No component means an intent for another app (dialer, SMS composer, installer): it is
		// recorded, not started.
		if (intent.getComponent() == null) {
			external.add(intent);
			return;
		}
		Class<? extends Activity> cls = classOf(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// CLEAR_TOP destroys everything above the nearest instance; with SINGLE_TOP that instance
		// takes the intent and resumes, otherwise it is replaced by a new one.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().getClass() == cls) {
					while (stack.size() > i + 1) destroy(stack.remove(stack.size() - 1));
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
						stack.get(i).controller.newIntent(intent);
						uncover(stack.get(i));
						return;
					}
					destroy(stack.remove(i));
					break;
				}
			}
		}
		// The old top is paused and stopped before the new one is created.
		if (!stack.isEmpty()) cover(stack.get(stack.size() - 1));
		Entry entry = new Entry();
		entry.controller = Robolectric.buildActivity(cls, intent);
		entry.caller = caller;
		entry.intent = intent;
		entry.requestCode = requestCode;
		stack.add(entry);
		// setup runs create, start and resume in one go.
		entry.controller.setup();
		entry.resumed = true;
	}

	private void finish(int index) {
		boolean wasTop = index == stack.size() - 1;
		Entry entry = stack.remove(index);
		destroy(entry);
		// A result goes back only for a start made for a result by an activity; -1 from start()
		// never matches.
		if (entry.requestCode >= 0 && entry.caller != null) {
			Activity finished = entry.controller.get();
			shadowOf(entry.caller).receiveResult(entry.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
		// Only removing the top uncovers the screen below it.
		if (wasTop && !stack.isEmpty()) uncover(stack.get(stack.size() - 1));
	}

	private void cover(Entry entry) {
		// Pause then stop, as for a screen covered by another.
		if (entry.resumed) entry.controller.pause().stop();
		entry.resumed = false;
	}

	private void uncover(Entry entry) {
		if (!entry.resumed) entry.controller.restart().resume();
		entry.resumed = true;
	}

	private void destroy(Entry entry) {
		cover(entry);
		// Guards against destroying an activity twice.
		if (!entry.controller.get().isDestroyed()) entry.controller.destroy();
	}

	private static Class<?> classOf(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
