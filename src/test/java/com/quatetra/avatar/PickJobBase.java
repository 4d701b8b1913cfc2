package com.quatetra.avatar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.AdapterView;

import com.quatetra.avatar.utils.Global;
import com.quatetra.host.Host;
import com.quatetra.host.StubServer;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** What the jobs 15 to 20 tests share: the harness, installed apps, waiting, taps, results. */
public abstract class PickJobBase {
	@Rule
	public Host host = new Host();

	protected final Application app = RuntimeEnvironment.getApplication();

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the screen the app asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T openNext(Class<T> cls) {
		Intent next = nextStarted();
		assertTrue("started " + next, next != null && next.getComponent().getClassName().equals(cls.getName()));
		return open(cls, next);
	}

	protected static void tap(Activity a, int id) {
		assertTrue(a.findViewById(id).isEnabled());
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the item at pos of a grid or list. */
	protected static void tapItem(AdapterView<?> v, int pos) {
		v.performItemClick(v.getAdapter().getView(pos, null, v), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Hands the result a finished screen set back to the screen that started it. */
	protected static void giveResult(Activity from, Activity to) {
		ShadowActivity s = shadowOf(from);
		Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
		shadowOf(to).receiveResult(started, s.getResultCode(), s.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the picture file shows the server's picture of url (host and path). */
	protected static boolean sameColour(File f, String url) throws IOException {
		byte[] want = StubServer.picture(url.replaceFirst("^https?://", ""));
		Bitmap a = BitmapFactory.decodeFile(f.getPath()), b = BitmapFactory.decodeByteArray(want, 0, want.length);
		return near(a.getPixel(a.getWidth() / 2, a.getHeight() / 2), b.getPixel(80, 80));
	}

	/** An outside app's request, resolved to the app's screen that answers it. */
	protected Intent outside(Intent request) {
		return request.setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(request, 0).activityInfo.name));
	}

	/** Whether two colours are the same but for compression. */
	protected static boolean near(int a, int b) {
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 12)
				return false;
		return true;
	}

	/** Installs an app with a launcher activity and its icon, as a phone has them. */
	protected ComponentName installApp(String pkg, String label, int color) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(pi);
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(color);
		shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon(pkg, new BitmapDrawable(app.getResources(), icon));
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
		return main;
	}

	/** The stand-in Weibo account's login as the app keeps it after signing in. */
	protected void loginWeibo() {
		Global.init(app);
		Bundle b = new Bundle();
		b.putString("uid", SsoHandler.UID);
		b.putString("access_token", SsoHandler.TOKEN);
		b.putString("expires_in", SsoHandler.EXPIRES_IN);
		Global.gWeiboToken.uid = SsoHandler.UID;
		Global.gWeiboToken.keepAccessToken(app, Oauth2AccessToken.parseAccessToken(b));
	}
}
