/*
 * Holds what the social-network job tests share: the Host rule with its stub server, the
 * application, and helpers that open screens, tap views, read dialogs and intents, and poll.
 * Screens run on Robolectric's paused main looper, so each helper that triggers work idles that
 * looper before anyone reads the result. The login helpers call Global.init and then write tokens
 * through Global the way the app keeps them, so screens see a signed-in account without going
 * through a login screen.
 */
package com.quatetra.avatar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonArray;
import com.quatetra.avatar.utils.Global;
import com.quatetra.host.Host;
import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the share and settings job tests share: the harness, logins as the app keeps them, waiting. */
public abstract class SnsJobBase {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own Host and server state.
	 */
	@Rule
	public Host host = new Host();

	protected final Application app = RuntimeEnvironment.getApplication();

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs at most 500 rounds of idling plus a 20 ms sleep, about ten seconds, which gives
		// background threads time to post back; the final assertion checks once more and fails
		// with "timed out".
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// views are laid out before the test touches them.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static void tap(Activity a, int id) {
		// performClick returns true only when a click listener ran, so tapping a view with no
		// listener fails here; idling afterwards runs the work the click posted.
		assertTrue(a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The message of the last alert dialog, null when none shows. */
	protected static String alertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog counts as none, so once alertOk closes a dialog, its message is no
		// longer reported.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	protected static void alertOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected JsonArray posts() {
		return host.server().list("shares");
	}

	/** The stand-in accounts' logins as the app keeps them after signing in. */
	protected void loginWeibo() {
		loginWeibo(app);
	}

	/**
	 * Static and given the application explicitly, so it can be called without an instance of this
	 * class.
	 */
	static void loginWeibo(Application app) {
		Global.init(app);
		Bundle b = new Bundle();
		b.putString("uid", SsoHandler.UID);
		b.putString("access_token", SsoHandler.TOKEN);
		b.putString("expires_in", SsoHandler.EXPIRES_IN);
		// The uid is set on the global token before keepAccessToken stores it.
		Global.gWeiboToken.uid = SsoHandler.UID;
		Global.gWeiboToken.keepAccessToken(app, Oauth2AccessToken.parseAccessToken(b));
	}

	protected void loginQQ() {
		Global.init(app);
		Global.gTencentToken.openid = Tencent.OPENID;
		Global.gTencentToken.token.setToken(Tencent.TOKEN);
		Global.gTencentToken.token.setExpiresIn(Tencent.EXPIRES_IN);
		Global.gTencentToken.keepAccessToken(app);
	}

	protected void loginRenren() {
		Global.init(app);
		// Logs in to Renren with no activity passed.
		new RMConnectCenter(app).login(null, true);
	}
}
