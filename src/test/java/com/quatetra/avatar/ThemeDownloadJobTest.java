/*
 * Walks an online theme from the gallery catalogue through its preview, download, local grid and
 * deletion, then checks a download cancelled mid-transfer and the preview's two pick modes. The
 * stub server supplies the catalogue, images and theme zip, and its pings list holds the app's
 * reports, read back per theme by pings(). Results travel between screens by hand with
 * receiveResult, in the order the screens pass them on: download to preview, then preview to tab.
 * Files under galleryDir and a row with download_id above zero mark a theme as on the phone.
 */
package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.quatetra.avatar.utils.Global;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 10: an online theme previewed, downloaded and unzipped, shown as local, deleted; cancelling a download; picking from the preview. */
@RunWith(RobolectricTestRunner.class)
public class ThemeDownloadJobTest extends GalleryJobTestBase {

	/**
	 * Returns the event strings reported for one theme, in the order the server recorded them.
	 */
	List<String> pings(int theme) {
		List<String> events = new ArrayList<String>();
		for (JsonElement e : host.server().list("pings"))
			if (e.getAsJsonObject().get("theme").getAsInt() == theme)
				events.add(e.getAsJsonObject().get("event").getAsString());
		return events;
	}

	@Test
	public void themeIsDownloadedUnzippedShownAsLocalAndDeleted() {
		// With quantity 5 on the server's theme 7, the preview lists five pictures and five files
		// land on disk.
		host.server().find("themes", "theme_id", 7).addProperty("quantity", 5);
		GalleryTabActivity tab = catalogue();
		ListView list = (ListView) tab.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		// Row 1, first cell, opens theme 7 in the online preview.
		ThemeListJobTest.cell(list.getAdapter().getView(1, null, list), 0).performClick();
		Activity preview = next(tab, GalleryOnlinePreviewActivity.class);
		assertEquals("糖果时光", ((TextView) preview.findViewById(R.id.header_text)).getText().toString());
		GridView web = (GridView) preview.findViewById(android.R.id.list);
		assertEquals(5, web.getAdapter().getCount());
		// The fifth item's URL ends in 0005, so the preview's picture numbers start at 0001.
		assertEquals("http://img.example/avatar_theme/web_img12/0007/0005.jpg", web.getAdapter().getItem(4));

		preview.findViewById(R.id.title_btn).performClick();
		Intent dlIntent = shadowOf(preview).getNextStartedActivity();
		GalleryDownloadActivity dl = start(GalleryDownloadActivity.class, dlIntent);
		waitFor(dl::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(dl).getResultCode());
		// Files 0001 to 0005 must exist and 0006 must not: for n = 6 the expected value is false.
		for (int n = 1; n <= 6; n++)
			assertEquals(n < 6, new File(galleryDir(7), "000" + n + ".jpg").isFile());
		// Exactly one row marks theme 7 as downloaded.
		assertEquals(1, count(DBContentProvider.THEME_CONTENT_URI, "theme_id=7 AND download_id>0"));
		// the screen, open on theme 7 and asked for another theme, takes that one
		ActivityController<GalleryDownloadActivity> again = Robolectric.buildActivity(GalleryDownloadActivity.class, new Intent().putExtra("id", 7)).setup();
		// A new intent with id 99 switches the already open screen to theme 99.
		again.newIntent(new Intent().putExtra("id", 99));
		assertEquals(99, again.get().theme_id);
		// Theme 7 gets three pings, which include events 0, 1 and 3 in any order.
		waitFor(() -> pings(7).size() == 3);
		assertTrue(pings(7).containsAll(Arrays.asList("0", "1", "3")));

		// The result goes back through the preview to the tab, which opens the theme's local grid.
		shadowOf(preview).receiveResult(dlIntent, Activity.RESULT_OK, shadowOf(dl).getResultIntent());
		shadowOf(tab).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		// The tab opens the local grid, which shows the five downloaded pictures.
		GalleryPreviewActivity grid = (GalleryPreviewActivity) next(tab, GalleryPreviewActivity.class);
		assertEquals(5, ((GridView) grid.findViewById(android.R.id.list)).getAdapter().getCount());

		// The local grid's title button deletes the theme; afterwards both its directory and its
		// download row are gone.
		grid.findViewById(R.id.title_btn).performClick();
		waitFor(grid::isFinishing);
		assertFalse(galleryDir(7).exists());
		assertEquals(0, count(DBContentProvider.THEME_CONTENT_URI, "theme_id=7 AND download_id>0"));
	}

	@Test
	public void cancelledDownloadLeavesTheThemeOnline() throws Exception {
		CountDownLatch hold = new CountDownLatch(1);
		// The zip request blocks on the latch, which keeps the download in progress until the test
		// releases it.
		host.server().route("GET", ".*", "/avatar_theme/package/0007\\.zip", req -> {
			hold.await();
			return req.server.themeZip(7);
		});
		catalogue();
		Intent i = new Intent().putExtra("id", 7);
		ActivityController<GalleryDownloadActivity> c = Robolectric.buildActivity(GalleryDownloadActivity.class, i).setup();
		GalleryDownloadActivity dl = c.get();
		assertEquals(View.VISIBLE, dl.findViewById(R.id.downloading_panel).getVisibility());
		// The thread is taken before cancelling, because cancelling removes it from
		// gDownloadThreads.
		DownloadGalleryThread t = GalleryDownloadActivity.gDownloadThreads.get(7);
		dl.findViewById(R.id.cancel_btn).performClick();
		assertTrue(dl.isFinishing());
		assertNull(GalleryDownloadActivity.gDownloadThreads.get(7));
		c.pause().stop().destroy();
		// The zip is released only after the screen is destroyed, so the checks below show that a
		// late zip is neither unpacked nor recorded.
		hold.countDown();
		// Waits up to ten seconds for the download thread to end.
		t.join(10000);
		assertFalse(galleryDir(7).exists());
		assertEquals(0, count(DBContentProvider.THEME_CONTENT_URI, "theme_id=7 AND download_id>0"));
		// Event 2 is reported for the cancelled download.
		waitFor(() -> pings(7).contains("2"));
	}
	/** The preview's pick modes, as the gallery opens it: type 1 (the editor's library) and an outside app's get-content. */
	@Test
	public void onlinePreviewPicksForTheEditorAndForAnOutsideApp() throws Exception {
		catalogue();
		// Index 0 is used for type 1 (the editor's library) and index 1 for the outside app's
		// get-content request.
		Intent[] asks = { new Intent().putExtra("type", 1), new Intent(Intent.ACTION_GET_CONTENT).setType("image/*") };
		for (int type = 1; type <= 2; type++) {
			GalleryTabActivity tab = start(GalleryTabActivity.class, asks[type - 1]);
			ListView list = (ListView) tab.findViewById(android.R.id.list);
			waitFor(() -> list.getAdapter().getCount() == 3);
			ThemeListJobTest.cell(list.getAdapter().getView(1, null, list), 0).performClick();
			Activity preview = next(tab, GalleryOnlinePreviewActivity.class);
			// Import stays disabled until a picture has been picked.
			assertFalse(preview.findViewById(R.id.import_btn).isEnabled());
			GridView web = (GridView) preview.findViewById(android.R.id.list);
			// The cell index equals type, so type 1 picks the second picture, 0002.jpg, and type 2
			// the third, 0003.jpg, matching the URL built below.
			web.performItemClick(web.getChildAt(type), type, type);
			preview.findViewById(R.id.import_btn).performClick();
			assertTrue(preview.isFinishing());
			shadowOf(tab).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
			assertTrue(tab.isFinishing());
			String url = "http://img.example/avatar_theme/package/0007/000" + (type + 1) + ".jpg";
			// The editor mode leaves the picture in Global.designBmp; the outside-app mode returns
			// a URI whose path is a file holding it.
			if (type == 1) {
				assertTrue(PickJobBase.sameColour(Global.designBmp, url));
			} else {
				File f = new File(shadowOf(tab).getResultIntent().getData().getPath());
				assertTrue(f.isFile() && PickJobBase.sameColour(f, url));
			}
		}
	}
}
