package com.quatetra.avatar.feed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.host.Host;
import com.quatetra.host.routes.FeedRoutes;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the show feed's job tests share: the phone, a Weibo login, waiting for background work. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class FeedJobBase {
	static final String ME = "w" + SsoHandler.UID;
	static final String LINA = "w1900000102";

	@Rule
	public Host host = new Host();

	final Application app = RuntimeEnvironment.getApplication();
	/** The AsyncTasks' executor, one at a time as AsyncTask's own, so that tests can wait for it. */
	final ThreadPoolExecutor bg = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	@Before
	public void executor() {
		ShadowPausedAsyncTask.overrideExecutor(bg);
	}

	@After
	public void stop() {
		bg.shutdownNow();
	}

	/** The stand-in Weibo account signed in, as a sign-in leaves it in the token preferences. */
	void login() {
		app.getSharedPreferences("com_weibo_auth", 0).edit().putString("token", SsoHandler.TOKEN)
				.putLong("expiresTime", System.currentTimeMillis() + 86400000L).putString("uid", SsoHandler.UID)
				.putString("username", SsoHandler.NAME).commit();
	}

	/** Runs the main looper until background tasks and the looper are quiet (at most 10 s). */
	void settle() {
		int quiet = 0;
		for (int i = 0; i < 500 && quiet < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = bg.getActiveCount() == 0 && bg.getQueue().isEmpty() ? quiet + 1 : 0;
			sleep();
		}
	}

	/** Runs the main looper until cond holds (at most 10 s); cond's value. */
	boolean waitFor(BooleanSupplier cond) {
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			sleep();
			shadowOf(Looper.getMainLooper()).idle();
		}
		return cond.getAsBoolean();
	}

	static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
	}

	<T extends Activity> T start(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return a;
	}

	/** The intent of the screen a asked for last, which should be cls. */
	Intent started(Activity a, Class<?> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		if (i == null || i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName()))
			throw new AssertionError("expected " + cls.getSimpleName() + ", started " + i);
		return i;
	}

	/** Starts the screen a asked for last, which should be cls. */
	<T extends Activity> T next(Activity a, Class<T> cls) {
		return start(cls, started(a, cls));
	}

	/** Hands what b finished with back to a, which started b with intent. */
	void result(Activity a, Intent intent, Activity b) {
		shadowOf(a).receiveResult(intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		settle();
	}

	/** Row pos of the feed as the list draws it. */
	View row(FeedShowActivity a, int pos) {
		return a.mAdapter.getView(pos, null, a.mListView);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A GET to the backend as another client (another user's phone) makes it. */
	static JsonObject call(String url) {
		return JsonParser.parseString(Utils.getUrl(url)).getAsJsonObject();
	}

	/** A post by tid put straight into the server's state (as add_feed leaves it); its id. */
	int post(String tid, String description) {
		JsonObject f = new JsonObject();
		int id = FeedRoutes.next(host.server(), "feed_next_id");
		f.addProperty("id", id);
		f.addProperty("tid", tid);
		f.add("name", FeedRoutes.user(host.server(), tid).get("name"));
		f.add("avatar", FeedRoutes.user(host.server(), tid).get("avatar"));
		f.addProperty("crtime", FeedRoutes.now());
		f.addProperty("file_id", 900 + id);
		JsonObject file = new JsonObject();
		file.addProperty("file_path", "feed_pic/" + (900 + id) + ".jpg");
		file.addProperty("description", description);
		f.add("file", file);
		f.addProperty("likes", 0);
		host.server().list("feeds").add(f);
		return id;
	}
}
