/*
 * Stands in for the phone's launcher and screen: starts the app's launcher activity (the
 * manifest's MAIN/LAUNCHER) under Robolectric through the Host harness, lets the splash time
 * pass, and writes what the screen shows as PNG files under target/start: the intro and the
 * login page on a first run (where it skips the login, as a user may), then each tab. Run it
 * with the README's start command.
 */
package com.quatetra.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	static final long SPLASH_MS = 2000;

	@Rule
	public Host host = new Host();

	private final File dir = new File(System.getProperty("basedir", "."), "target/start");
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception {
		dir.mkdirs();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null) {
			System.out.println("Start: the manifest names no MAIN/LAUNCHER activity.");
			return;
		}
		ActivityController<? extends Activity> main = launch(launch);
		if (main == null)
			return;
		shot(main.get(), "1-splash");
		settle(SPLASH_MS);
		Intent next = shadowOf(app).getNextStartedActivity();
		if (main.get().isFinishing()) {
			main.pause().stop().destroy();
			if (next == null)
				return;
			ActivityController<? extends Activity> intro = launch(next);
			if (intro == null)
				return;
			shot(intro.get(), "2-intro");
			// The user swipes to the intro's last page and presses its start button.
			ViewPager pager = (ViewPager) ((ViewGroup) intro.get().findViewById(android.R.id.content)).getChildAt(0);
			pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
			settle(100);
			pager.findViewById(id("start")).performClick();
			main = launch(shadowOf(app).getNextStartedActivity());
			intro.pause().stop().destroy();
			settle(SPLASH_MS);
		}
		// A first launch hands over to the login page: the user skips the login and enters.
		if (main.get().isFinishing()) {
			ActivityController<? extends Activity> home = launch(shadowOf(app).getNextStartedActivity());
			if (home == null)
				return;
			shot(home.get(), "3-home");
			home.get().findViewById(id("home_license")).performClick();
			main = launch(shadowOf(app).getNextStartedActivity());
			home.pause().stop().destroy();
			settle(SPLASH_MS);
		}
		for (int i = 1; i <= 5; i++) {
			View tab = main.get().findViewById(id("tab" + i));
			if (tab == null)
				break;
			tab.performClick();
			settle(500);
			shot(main.get(), "4-tab" + i);
		}
	}

	private int id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	/** Starts an activity as the launcher or the app asked, or says why it cannot. */
	private ActivityController<? extends Activity> launch(Intent intent) {
		String name = intent.getComponent().getClassName();
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			System.out.println("Start: " + name + " is not built yet (it does not compile, or is still in"
					+ " pom.xml's excludes); nothing more to show.");
			return null;
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		settle(100);
		return c;
	}

	/** Lets the given time pass on the main looper, in steps, giving background work real time to answer. */
	private void settle(long ms) {
		for (long t = 0; t < ms; t += 100) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private void shot(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		if (v.getWidth() == 0) {
			int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;
			v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, w, h);
		}
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Start: wrote " + f.getCanonicalPath() + " (" + a.getClass().getSimpleName() + ")");
	}
}
