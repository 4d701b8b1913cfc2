/*
 * Stands in for the part of the phone's activity manager that runs a TabActivity's tabs.
 * Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabHost.TabSpec are fakes;
 * the empty shadows here replace them so the real classes run. The real LocalActivityManager
 * cannot start an activity under Robolectric, so startActivity starts the tab's real activity
 * through an ActivityController, with the ActivityGroup as its parent, and hands back its window;
 * the group's resume, pause, stop and destroy reach the tab activities as on a phone.
 * Named in src/test/resources/robolectric.properties.
 */
package com.quatetra.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

public class TabShadows {

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		@RealObject
		LocalActivityManager real;
		final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		ActivityController<? extends Activity> current;
		String currentId;
		boolean resumed, groupResumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> c = started.get(id);
			if (c == null) {
				try {
					Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
					c = Robolectric.buildActivity(cls, intent);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				Shadows.shadowOf(c.get()).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
				started.put(id, c);
				c.create().start().postCreate(null);
			}
			if (c != current) {
				if (current != null && resumed)
					current.pause();
				current = c;
				currentId = id;
				resumed = false;
			}
			if (groupResumed)
				resumeCurrent();
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			groupResumed = true;
			resumeCurrent();
		}

		private void resumeCurrent() {
			if (current != null && !resumed) {
				current.resume().postResume();
				resumed = true;
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			groupResumed = false;
			if (current != null && resumed) {
				current.pause();
				resumed = false;
			}
		}

		@Implementation
		protected void dispatchStop() {
			for (ActivityController<? extends Activity> c : started.values())
				c.stop();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> c : started.values())
				c.destroy();
			started.clear();
			current = null;
			currentId = null;
		}
	}
}
