/*
 * Exercises DBContentProvider through the application's ContentResolver. Each test builds
 * string-valued ContentValues with values(), then checks what the provider stores, returns,
 * renumbers or reports to observers.
 */
package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 35: the app's tables through DBContentProvider, as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class DataJobTest {

	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Takes keys and values alternately and stores each value in its String form, so
	 * values("amount", 10) puts "10". An odd-length array throws ArrayIndexOutOfBoundsException on
	 * its last key.
	 */
	private static ContentValues values(Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			v.put((String) kv[i], String.valueOf(kv[i + 1]));
		}
		return v;
	}

	@Test
	public void matchAndFilesRowsAreStoredAndQueried() {
		Uri m = cr.insert(DBContentProvider.MATCH_CONTENT_URI, values("contact_id", 7, "lookupKey", "lk7", "gallery_id", 105));
		Uri f = cr.insert(DBContentProvider.FILES_CONTENT_URI, values("contact_id", 7, "lookupKey", "lk7", "fileName", "w123"));
		// A new row comes back as its table's URI, then "/" and a row id.
		assertTrue(m.toString().startsWith(DBContentProvider.MATCH_CONTENT_URI + "/"));
		assertTrue(f.toString().startsWith(DBContentProvider.FILES_CONTENT_URI + "/"));

		// Selection arguments are bound as strings, so contact_id 7 is matched as "7".
		Cursor c = cr.query(DBContentProvider.MATCH_CONTENT_URI, new String[] { "gallery_id", "lookupKey" }, "contact_id=?", new String[] { "7" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(105, c.getInt(0));
		assertEquals("lk7", c.getString(1));
		c.close();
		c = cr.query(DBContentProvider.FILES_CONTENT_URI, new String[] { "fileName" }, "contact_id=?", new String[] { "7" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("w123", c.getString(0));
		c.close();
		// the row's own URI names no table: no cursor, and no crash
		assertNull(cr.query(m, null, null, null, null));
	}

	@Test
	public void downloadIdIsRenumberedToMaxPlusOne() {
		// This makes two gallery rows, theme 1 and theme 2, before any download_id is set.
		for (int theme = 1; theme <= 2; theme++) {
			cr.insert(DBContentProvider.GALLERY_CONTENT_URI, values("theme_id", theme, "cate1_id", 0, "cate2_id", 0, "cate3_id", 0, "cate4_id", 0, "amount", 10));
		}
		for (int theme = 1; theme <= 2; theme++) {
			// Each update hits exactly one row and passes download_id 1 both times. Reading back
			// in theme_id order gives 1 then 2, so the provider stores the current maximum plus
			// one instead of the given value.
			assertEquals(1, cr.update(DBContentProvider.GALLERY_CONTENT_URI, values("download_id", 1), "theme_id=?", new String[] { String.valueOf(theme) }));
		}
		Cursor c = cr.query(DBContentProvider.GALLERY_CONTENT_URI, new String[] { "download_id" }, null, null, "theme_id");
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		assertTrue(c.moveToNext());
		assertEquals(2, c.getInt(0));
		c.close();
	}

	@Test
	public void noNotifyUriTellsNoObserver() {
		// The flag is an array so that the anonymous observer can set it and the test can read it.
		final boolean[] changed = { false };
		// Descendants are included, so a change on any URI under the gallery path would also set
		// the flag.
		cr.registerContentObserver(DBContentProvider.GALLERY_CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed[0] = true;
			}
		});
		cr.insert(DBContentProvider.GALLERY_CONTENT_URI_NO_NOTIFY, values("theme_id", 3, "cate1_id", 0, "cate2_id", 0, "cate3_id", 0, "cate4_id", 0, "amount", 10));
		// Idling the main looper delivers any pending notification before the flag is read.
		ShadowLooper.idleMainLooper();
		assertFalse(changed[0]);
		// The same insert on the notifying URI must set the flag. This shows the observer works
		// and that the silence above comes from the URI alone.
		cr.insert(DBContentProvider.GALLERY_CONTENT_URI, values("theme_id", 4, "cate1_id", 0, "cate2_id", 0, "cate3_id", 0, "cate4_id", 0, "amount", 10));
		ShadowLooper.idleMainLooper();
		assertTrue(changed[0]);
	}
}
