/*
 * Tests the online theme list on GalleryTabActivity, filled from a fake server. The first test
 * checks that the catalogue is stored in the theme, category and relation tables, and that rows
 * follow each category's order. It also covers the new and lock flags on cells, and the path from
 * "show all" through OnlineGalleryCategoryActivity to the preview screen. Other tests cover a
 * locked theme opening UnlockThemeActivity, a failed refresh that keeps the stored list, a
 * recreated screen, and a download record in the older gallery table that survives an unreadable
 * catalogue and is moved over once the catalogue reads. `cell` maps a cell index in a row to its
 * image view.
 */
package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.widget.GallerySummaryImageView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the online theme list by category and a category's grid. */
@RunWith(RobolectricTestRunner.class)
public class ThemeListJobTest extends GalleryJobTestBase {

	@Test
	public void themeListIsFilledFromTheServerAndShownByCategory() {
		// The server's category JSON is edited before `catalogue()` reads it, so the stored tables
		// and the list reflect these changes.
		JsonArray cates = host.server().list("categories");
		JsonObject hot = cates.get(0).getAsJsonObject(), own = cates.get(2).getAsJsonObject();
		// orders need not run 1, 2, 3: they only sort
		hot.addProperty("order", 5);
		own.addProperty("order", 1);
		own.addProperty("category_name", "个性签名");
		// a category of two themes comes last
		JsonObject few = new JsonObject();
		few.addProperty("category_id", 4);
		few.addProperty("category_name", "新品");
		few.addProperty("order", 9);
		few.add("themes", JsonParser.parseString("[7, 9]"));
		cates.add(few);
		GalleryTabActivity tab = catalogue();

		// The server's 3 categories plus the one added here make 4, and the added category's two
		// themes bring the relation rows to 21.
		assertEquals(12, count(DBContentProvider.THEME_CONTENT_URI, null));
		assertEquals(4, count(DBContentProvider.THEME_CATE_CONTENT_URI, null));
		assertEquals(21, count(DBContentProvider.THEME_CATE_REL_CONTENT_URI, null));

		ListView list = (ListView) tab.findViewById(android.R.id.list);
		// The list adapter is filled asynchronously, so the test waits for all 4 rows.
		waitFor(() -> list.getAdapter().getCount() == 4);
		View last = list.getAdapter().getView(3, null, list);
		assertEquals("新品", texts(last).get(0));
		// A row has six cell slots. With two themes, slot 1 shows and slot 2 is hidden, and that
		// visibility is set on the slot's parent container.
		assertEquals(View.VISIBLE, ((View) cell(last, 1).getParent()).getVisibility());
		assertEquals(View.INVISIBLE, ((View) cell(last, 2).getParent()).getVisibility());
		View first = list.getAdapter().getView(0, null, list);
		// Category 3 comes first now, its themes in the server's order: 2, 4, 6, 8, 10, 12.
		assertEquals(Arrays.asList("个性签名", "查看全部 >", "樱花少女", "功夫熊猫", "水墨江南", "机甲战士", "海洋之心", "月光女神"),
				texts(first));
		// Index 4 is the fifth cell; in the order 2, 4, 6, 8, 10, 12 that is theme 10, which is
		// both new and locked.
		GallerySummaryImageView tenth = cell(first, 4);
		assertTrue(tenth.isNew && tenth.isLock);
		// The hot category's order 5 puts it in row 2, ahead of the added category's 9.
		assertEquals("热门", texts(list.getAdapter().getView(2, null, list)).get(0));
		View cute = list.getAdapter().getView(1, null, list);
		GallerySummaryImageView seventh = cell(cute, 0);
		assertFalse(seventh.isNew || seventh.isLock);

		cute.findViewById(R.id.show_all).performClick();
		Intent i = shadowOf(tab).getNextStartedActivity();
		assertEquals(2, i.getIntExtra("category_id", 0));
		OnlineGalleryCategoryActivity grid = start(OnlineGalleryCategoryActivity.class, i);
		assertEquals("可爱", ((android.widget.TextView) grid.findViewById(R.id.header_text)).getText().toString());
		GridView g = (GridView) grid.findViewById(R.id.grid);
		// Category 2 holds six themes, and its first cell is theme 7.
		assertEquals(6, g.getAdapter().getCount());
		View seventhCell = g.getAdapter().getView(0, null, g);
		assertEquals("糖果时光", texts(seventhCell).get(0));
		g.performItemClick(seventhCell, 0, 0);
		Intent preview = shadowOf(grid).getNextStartedActivity();
		assertEquals(GalleryOnlinePreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(7, preview.getIntExtra("id", 0));
	}

	@Test
	public void lockedThemeOpensTheUnlockScreenAndAFailedRefreshKeepsTheList() {
		GalleryTabActivity tab = catalogue();
		ListView list = (ListView) tab.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		// The cell at index 3 of row 1 is locked theme 10, so tapping it opens the unlock screen
		// with lock type 3 instead of a preview.
		cell(list.getAdapter().getView(1, null, list), 3).performClick();
		Intent unlock = shadowOf(tab).getNextStartedActivity();
		assertEquals(UnlockThemeActivity.class.getName(), unlock.getComponent().getClassName());
		assertEquals(10, unlock.getIntExtra("theme_id", 0));
		assertEquals(3, unlock.getIntExtra("lock_type", 0));

		// The server fails on its catalogue (answers 500).
		host.server().state.addProperty("themes", "unreadable");
		// Setting refresh forces a new catalogue fetch when the screen reopens. After the failure
		// toast, the 3 stored categories and 12 themes must still be there.
		Global.setRefreshOnline(app, true);
		GalleryTabActivity again = start(GalleryTabActivity.class, new Intent());
		waitFor(() -> "网络连接不可用，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		ListView list2 = (ListView) again.findViewById(android.R.id.list);
		assertEquals(3, list2.getAdapter().getCount());
		assertEquals(12, count(DBContentProvider.THEME_CONTENT_URI, null));
	}

	@Test
	public void turnedScreenKeepsItsThreeFragmentsAndOneObserver() {
		ActivityController<GalleryTabActivity> c = Robolectric.buildActivity(GalleryTabActivity.class).setup();
		// Recreating the activity stands in for a configuration change such as turning the screen.
		c.recreate();
		GalleryTabActivity tab = c.get();
		// The three fragments (local, online, search) stay under the content container, with no
		// duplicates added on recreation.
		assertEquals(3, ((ViewGroup) tab.findViewById(R.id.content)).getChildCount());
		// the online list's observer of the theme table: the turned-away list's is gone
		assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(DBContentProvider.THEME_CONTENT_URI).stream()
				.filter(o -> o.getClass().getSimpleName().equals("ThemeChangeObserver")).count());
		// The right tab leaves only the local fragment visible.
		tab.findViewById(R.id.gallery_tab_right).performClick();
		waitFor(() -> true);
		assertTrue(tab.mLocalF.isVisible() && !tab.mOnlineF.isVisible() && !tab.mSearchF.isVisible());
	}

	@Test
	public void olderDownloadsOutlastACatalogueThatFailsToRead() {
		// theme 7, downloaded by an older version, in its gallery table
		ContentValues old = new ContentValues();
		// The four category columns are filled in for the older gallery row.
		for (String k : new String[] { "cate1_id", "cate2_id", "cate3_id", "cate4_id" })
			old.put(k, 0);
		old.put("theme_id", 7);
		old.put("amount", 12);
		old.put("download_id", 3);
		app.getContentResolver().insert(DBContentProvider.GALLERY_CONTENT_URI, old);
		// the catalogue sends theme 7 without its size: it fails to read, and the record stays
		JsonObject seven = host.server().find("themes", "theme_id", 7);
		// The removed size is kept so it can be put back for the second read.
		JsonElement size = seven.remove("size");
		start(GalleryTabActivity.class, new Intent());
		waitFor(() -> "网络连接不可用，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		// The failed read leaves the older row in the gallery table.
		assertEquals(1, count(DBContentProvider.GALLERY_CONTENT_URI, null));
		// read the next time, theme 7 is listed as downloaded
		seven.add("size", size);
		Global.setRefreshOnline(app, true);
		start(GalleryTabActivity.class, new Intent());
		// Once the catalogue reads, theme 7 gets a positive download_id and the older row is
		// removed from the gallery table.
		waitFor(() -> count(DBContentProvider.THEME_CONTENT_URI, "theme_id=7 AND download_id>0") == 1);
		assertEquals(0, count(DBContentProvider.GALLERY_CONTENT_URI, null));
	}

	static GallerySummaryImageView cell(View row, int n) {
		// Cells 0 to 2 sit in image_list_1 and cells 3 to 5 in image_list_2, and n%3 picks the
		// slot; for example n=4 is slot 1 of the second line. Each slot holds the image view as
		// its first child.
		ViewGroup line = (ViewGroup) row.findViewById(n < 3 ? R.id.image_list_1 : R.id.image_list_2);
		return (GallerySummaryImageView) ((ViewGroup) line.getChildAt(n % 3)).getChildAt(0);
	}
}
