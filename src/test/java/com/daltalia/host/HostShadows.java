package com.daltalia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.Window;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part (what Android itself does for the app), registered in robolectric.properties.
 * Robolectric's own tab and activity-group shadows fake their work, so these let the framework's
 * real TabHost, TabActivity and ActivityGroup code run, and a LocalActivityManager builds the
 * embedded activities as Android would.
 */
public class HostShadows {

	@Implements(TabHost.class)
	public static class PassTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class PassTabSpec {
	}

	@Implements(TabActivity.class)
	public static class PassTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class PassActivityGroup extends ShadowActivity {
	}

	/** Embedded activities: built with their parent set, one of them current (resumed). */
	@Implements(LocalActivityManager.class)
	public static class HostLocalActivityManager {
		/**
		 * Needed only to read the framework's private mParent, which becomes each child's parent.
		 */
		@RealObject LocalActivityManager real;
		/**
		 * Insertion order means dispatchDestroy stops and destroys the children in the order they
		 * were first started.
		 */
		private final LinkedHashMap<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
		private String current;
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			// Only one child is ever resumed. Even for the same id, the current child is paused
			// first, so it receives newIntent while paused.
			pauseCurrent();
			ActivityController<? extends Activity> child = children.get(id);
			if (child == null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
					child = Robolectric.buildActivity(cls, intent);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				// The parent is set before create(), so getParent() already works in the child's
				// onCreate.
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				shadowOf(child.get()).setParent(parent);
				// The child has no saved state; children are built fresh each time.
				child.create().start().postCreate(null);
				children.put(id, child);
			} else {
				// A known id reuses its controller: the activity is not rebuilt, it only receives
				// the new intent.
				child.newIntent(intent);
			}
			current = id;
			child.resume();
			// This flag keeps pause and resume balanced, so a child is never paused or resumed
			// twice.
			resumed = true;
			return child.get().getWindow();
		}

		private void pauseCurrent() {
			if (current != null && resumed) {
				children.get(current).pause();
				resumed = false;
			}
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> child = children.get(id);
			return child == null ? null : child.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : children.get(current).get();
		}

		@Implementation
		protected String getCurrentId() {
			return current;
		}

		/**
		 * Children are created only by startActivity, and the parent's saved state is ignored.
		 * With saveInstanceState returning null, a recreated parent starts with no children.
		 */
		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			if (current != null && !resumed) {
				children.get(current).resume();
				resumed = true;
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			pauseCurrent();
		}

		/**
		 * Children are stopped only by dispatchDestroy.
		 */
		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			// Only the current child can still be resumed; the others were paused when they were
			// switched away from. After this, every child is paused before it is stopped.
			pauseCurrent();
			for (ActivityController<? extends Activity> child : children.values()) {
				child.stop().destroy();
			}
			children.clear();
			current = null;
		}

		@Implementation
		protected void removeAllActivities() {
			dispatchDestroy(true);
		}
	}

	/**
	 * Intro closes the app by waiting, on its "Process Killer" thread, for its process to reach
	 * the background (it moved its task back first) and restarting the package, which kills the
	 * process. Here that ends the thread, as the process's death would, and is recorded.
	 */
	@Implements(ActivityManager.class)
	public static class HostActivityManager extends ShadowActivityManager {
		/**
		 * Volatile because the killer thread writes it and the test thread reads it. Nothing here
		 * resets it.
		 */
		public static volatile boolean packageRestarted;

		@Implementation
		protected List<RunningAppProcessInfo> getRunningAppProcesses() {
			RunningAppProcessInfo info = new RunningAppProcessInfo(
					RuntimeEnvironment.getApplication().getApplicationInfo().processName, Process.myPid(), null);
			// Reported as background from the first call, so Intro's wait ends at once.
			info.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
			List<RunningAppProcessInfo> list = new ArrayList<>();
			list.add(info);
			return list;
		}

		@Implementation
		protected void restartPackage(String packageName) {
			packageRestarted = true;
			// ThreadDeath unwinds only the calling thread. The default uncaught handler ignores it
			// silently, so the thread ends as if the process had died.
			throw new ThreadDeath();
		}
	}
}
