package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatetra.host.Host;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the gallery job tests share: the host, waiting on background work, starting screens, reading them. */
public abstract class GalleryJobTestBase {
	@Rule
	public Host host = new Host();

	final Application app = RuntimeEnvironment.getApplication();

	/** Runs the main looper, giving background threads real time, until cond holds (at most 15 s). */
	static void waitFor(BooleanSupplier cond) {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (cond.getAsBoolean())
				return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		assertTrue("timed out", cond.getAsBoolean());
	}

	<T extends Activity> T start(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** The screen the activity asked to open, started as asked. */
	Activity next(Activity from, Class<? extends Activity> expected) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return start(expected, i);
	}

	int count(Uri uri, String where) {
		Cursor c = app.getContentResolver().query(uri, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The texts of the views under v, in order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	File galleryDir(int tid) {
		return new File(app.getExternalFilesDir("gallery"), String.format("%04d", tid));
	}

	/** Fills the theme tables from the server's catalogue as the gallery tab does; returns the tab. */
	GalleryTabActivity catalogue() {
		GalleryTabActivity tab = start(GalleryTabActivity.class, new Intent());
		waitFor(() -> count(DBContentProvider.THEME_CONTENT_URI, null) > 0);
		return tab;
	}

	/** Downloads and unzips a theme of the catalogue as its download thread does, here on the test's thread. */
	void download(int tid) {
		Cursor c = app.getContentResolver().query(DBContentProvider.THEME_CONTENT_URI, new String[] { "package_file" }, "theme_id=" + tid, null, null);
		c.moveToFirst();
		String url = c.getString(0);
		c.close();
		new DownloadGalleryThread(app, tid, "t" + tid, url, new File(app.getExternalFilesDir("Download"), tid + ".zip")).run();
		assertTrue(galleryDir(tid).isDirectory());
	}
}
