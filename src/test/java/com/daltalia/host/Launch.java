package com.daltalia.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltalia.activity.Intro;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): starts the stand-in server if needed, signs a customer up on
 * this phone first when -Dlaunch.signedIn=<phone> is given, launches Intro (or the activity named
 * by -Dlaunch.activity), plays a GPS fix (-Dlaunch.gps=lat,lng, default the
 * centre of Shanghai), follows what the app starts, and prints each screen with its visible
 * texts, writing its picture to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		Host host = new Host();
		String phone = System.getProperty("launch.signedIn");
		if (phone != null) host.signedIn(phone);
		String name = System.getProperty("launch.activity", Intro.class.getName());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
		host.start(intent);
		// The value must be "lat,lng". Double.parseDouble trims spaces, and a value without a
		// comma fails on gps[1].
		String[] gps = System.getProperty("launch.gps", "31.231706,121.472644").split(",");
		host.gpsFix(Double.parseDouble(gps[0]), Double.parseDouble(gps[1]), 10);
		Activity last = null;
		int count = 0;
		// Follow the screens until none has changed for ten seconds.
		while (true) {
			Activity top = host.top();
			// The same activity is printed only once; null means nothing is on top yet.
			if (top != null && top != last) {
				show(top, ++count);
				last = top;
			}
			// A final copy, because the lambda cannot capture last, which changes.
			final Activity shown = last;
			// The loop ends once waitFor returns false, that is, when the top has not changed.
			if (!host.waitFor(() -> host.top() != shown)) break;
		}
		// Only the latest dialog, and only if it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog: " + String.join(" | ", texts(dialog.getWindow().getDecorView(), new ArrayList<>())));
		}
	}

	private static void show(Activity activity, int count) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("screen " + count + ": " + activity.getClass().getName());
		System.out.println("  texts: " + String.join(" | ", texts(root, new ArrayList<>())));
		// A view that was never laid out has zero size, and Bitmap.createBitmap would throw.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/screens");
			dir.mkdirs();
			// The count prefix keeps the files in screen order and stops a repeated activity from
			// overwriting its picture.
			File file = new File(dir, count + "-" + activity.getClass().getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  picture: " + file);
		}
	}

	static List<String> texts(View view, List<String> out) {
		// An INVISIBLE or GONE view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
		}
		return out;
	}
}
