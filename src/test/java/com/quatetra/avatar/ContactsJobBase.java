package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.quatetra.host.Host;

/** What the tests of jobs 1-8 share: the host, the main looper with background work, started screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class ContactsJobBase {
	@Rule
	public Host host = new Host();

	final Application app = RuntimeEnvironment.getApplication();

	/** Runs the main looper, letting the given time pass on it. */
	static void pass(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until cond holds, giving background work real time (at most 20 s). */
	static void until(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Starts the screen the app asked for last, which must be of class cls. */
	<T extends Activity> ActivityController<T> next(Class<T> cls) {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertNotNull("no screen started", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	ShadowActivity.IntentForResult request;

	/** Starts the screen from's startActivityForResult asked for. */
	<T extends Activity> ActivityController<T> nextForResult(Activity from, Class<T> cls) {
		request = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("no screen started for a result", request);
		assertEquals(cls.getName(), request.intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, request.intent).setup();
	}

	/** Hands the finished child's result back to from, as the request that started it. */
	void giveResult(Activity from, Activity child) {
		shadowOf(from).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Gives from the reply of the other app it asked for a result (an album, a camera). */
	static Intent replyFromOtherApp(Activity from, int resultCode, Intent data) {
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull(r);
		shadowOf(from).receiveResult(r.intent, resultCode, data);
		return r.intent;
	}
}
