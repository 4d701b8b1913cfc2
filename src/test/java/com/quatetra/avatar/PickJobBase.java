package com.quatetra.avatar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** What the jobs 15 to 20 tests add to the gallery's: taps, results, outside requests, installed apps, pictures. */
public abstract class PickJobBase extends GalleryJobTestBase {

	/** The screen the app asked for last, started as asked. */
	<T extends Activity> T openNext(Class<T> cls) {
		Intent next = nextStarted();
		assertTrue("started " + next, next != null && next.getComponent().getClassName().equals(cls.getName()));
		return start(cls, next);
	}

	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	static void tap(Activity a, int id) {
		assertTrue(a.findViewById(id).isEnabled());
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the item at pos of a grid or list. */
	static void tapItem(AdapterView<?> v, int pos) {
		v.performItemClick(v.getAdapter().getView(pos, null, v), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The colour the grid's cell at pos shows, as drawn, at its top-left pixel, where a mask's stroke lies. */
	static int corner(AdapterView<?> grid, int pos) {
		View cell = grid.getChildAt(pos - grid.getFirstVisiblePosition());
		Bitmap b = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
		cell.draw(new Canvas(b));
		return b.getPixel(0, 0);
	}

	/** Hands the result a finished screen set back to the screen that started it. */
	static void giveResult(Activity from, Activity to) {
		ShadowActivity s = shadowOf(from);
		shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, s.getResultCode(), s.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An outside request, resolved to the app's screen that answers it. */
	Intent outside(Intent request) {
		return request.setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(request, 0).activityInfo.name));
	}

	static byte[] fetch(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Whether the picture's centre has the colour (but for compression) of the one the server serves at url. */
	static boolean sameColour(Bitmap a, String url) throws IOException {
		byte[] want = fetch(url);
		Bitmap b = BitmapFactory.decodeByteArray(want, 0, want.length);
		int x = a.getPixel(a.getWidth() / 2, a.getHeight() / 2), y = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((x >> shift & 0xff) - (y >> shift & 0xff)) > 12)
				return false;
		return true;
	}

	static boolean sameColour(File f, String url) throws IOException {
		return sameColour(BitmapFactory.decodeFile(f.getPath()), url);
	}

	/** Installs an app with its icon and a launcher activity, as a phone has them. */
	ComponentName installApp(String pkg, String label, int color) {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(pi);
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(color);
		pm.setUnbadgedApplicationIcon(pkg, new BitmapDrawable(app.getResources(), icon));
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, f);
		return main;
	}

	/** The stand-in Weibo account's login as the app keeps it after signing in. */
	void loginWeibo() {
		SnsJobBase.loginWeibo(app);
	}
}
