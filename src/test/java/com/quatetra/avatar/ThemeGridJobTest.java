/*
 * Drives the theme picture grid screen under Robolectric for built-in theme 1 and downloaded theme
 * 7. The first test checks each grid's picture count and header, the screens its import and
 * app-icon buttons start, and the result it returns in pick and get-content modes. `grid` opens
 * the screen with a theme id and a mode, and `choose` taps one picture and the bottom button, then
 * reads the finished screen's result. The second test deletes a downloaded theme's folder and
 * checks that the screen closes and the download mark is cleared.
 */
package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the grid of a built-in and of a downloaded theme, in import, pick and get-content modes. */
@RunWith(RobolectricTestRunner.class)
public class ThemeGridJobTest extends GalleryJobTestBase {

	/**
	 * The theme id goes in the "id" extra and the mode (TYPE_IMPORT, TYPE_PICK or
	 * TYPE_GET_CONTENT) in "type".
	 */
	GalleryPreviewActivity grid(int id, int type) {
		return start(GalleryPreviewActivity.class, new Intent().putExtra("id", id).putExtra("type", type));
	}

	/** Taps picture n (from 0) and the bottom button; returns the screen's result. */
	Intent choose(GalleryPreviewActivity a, int n) {
		GridView g = (GridView) a.findViewById(android.R.id.list);
		// The view for position n is built straight from the adapter, so the click carries a real
		// cell, with n passed as both position and id.
		g.performItemClick(g.getAdapter().getView(n, null, g), n, n);
		a.findViewById(R.id.import_btn).performClick();
		// In pick and get-content modes the bottom button ends the screen with RESULT_OK; callers
		// read an extra or the data URI from the returned intent.
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent();
	}

	@Test
	public void builtInAndDownloadedThemeGridsInEachMode() throws Exception {
		// Setting quantity 4 on the server's theme 7 before the catalogue is read makes the
		// downloaded grid hold 4 pictures, against 10 for built-in theme 1.
		host.server().find("themes", "theme_id", 7).addProperty("quantity", 4);
		catalogue();
		download(7);
		int[] ids = { 1, 7 };
		int[] amounts = { 10, 4 };
		String[] titles = { "经典头像", "糖果时光" };
		// Picture index 2 is the third picture: 1*100+3 gives 103 for the built-in theme, and
		// 7*10000+3 gives 70003 for the downloaded one.
		String[] picked = { "g103", "g70003" };
		for (int t = 0; t < 2; t++) {
			int id = ids[t];
			GalleryPreviewActivity a = grid(id, GalleryTabActivity.TYPE_IMPORT);
			assertEquals(amounts[t], ((GridView) a.findViewById(android.R.id.list)).getAdapter().getCount());
			assertEquals(titles[t], ((TextView) a.findViewById(R.id.header_text)).getText().toString());
			a.findViewById(R.id.import_btn).performClick();
			Intent in = shadowOf(a).getNextStartedActivity();
			assertEquals(ImportGalleryActivity.class.getName(), in.getComponent().getClassName());
			assertEquals(id, in.getIntExtra("gallery_id", 0));

			// With gender matching off, the same import button starts LoadingActivity with type
			// 100 instead. It is turned back on afterwards so the next round of the loop starts
			// from the same setting.
			Global.setImportGender(app, false);
			a.findViewById(R.id.import_btn).performClick();
			in = shadowOf(a).getNextStartedActivity();
			assertEquals(LoadingActivity.class.getName(), in.getComponent().getClassName());
			assertEquals(100, in.getIntExtra("type", 0));
			assertEquals(id, in.getIntExtra("gallery_id", 0));
			Global.setImportGender(app, true);

			a.findViewById(R.id.appicon_btn).performClick();
			in = shadowOf(a).getNextStartedActivity();
			assertEquals(SelectAppIconActivity.class.getName(), in.getComponent().getClassName());
			// The app-icon screen is told how many pictures the theme has.
			assertEquals(amounts[t], in.getIntExtra("gallery_amount", 0));

			assertEquals(picked[t], choose(grid(id, GalleryTabActivity.TYPE_PICK), 2).getStringExtra("g_id"));

			// Index 3 is the fourth picture, so the returned file is 0004.jpg in the theme's
			// gallery folder, and it must hold data.
			File f = new File(choose(grid(id, GalleryTabActivity.TYPE_GET_CONTENT), 3).getData().getPath());
			assertEquals(new File(galleryDir(id), "0004.jpg"), f);
			assertTrue(f.length() > 0);
		}
	}

	@Test
	public void aDownloadedThemeWhoseFolderIsGoneIsAskedForAgain() {
		catalogue();
		download(7);
		// The database still marks theme 7 as downloaded, so the screen has to find the folder
		// missing on open, close with a toast, and reset download_id to 0.
		Utils.deleteFolder(galleryDir(7));
		GalleryPreviewActivity a = grid(7, GalleryTabActivity.TYPE_IMPORT);
		assertTrue(a.isFinishing());
		assertEquals("此包需要重新下载", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(DBContentProvider.THEME_CONTENT_URI, "theme_id=7 AND download_id>0"));
		// opened with no theme at all, the screen closes, and goes without a fault
		ActivityController<GalleryPreviewActivity> none = Robolectric.buildActivity(GalleryPreviewActivity.class).setup();
		assertTrue(none.get().isFinishing());
		none.pause().stop().destroy();
	}
}
