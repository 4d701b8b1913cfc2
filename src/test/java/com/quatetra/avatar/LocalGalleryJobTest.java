/*
 * Checks the local grid of the gallery tab after storage has been filled: two catalogue themes are
 * downloaded through the base class, and picture files are written where my works and the SNS
 * packs are looked for. The test reads the first visible text of each cell to check the order,
 * then clicks each cell and checks the activity and int extra of the intent it starts.
 */
package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.quatetra.host.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the local gallery lists my works, the SNS packs and the downloaded themes, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class LocalGalleryJobTest extends GalleryJobTestBase {

	/**
	 * Creates missing parent folders; the bytes come from StubServer.picture, keyed by the file's
	 * name.
	 */
	static void write(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(StubServer.picture(f.getName()));
		}
	}

	@Test
	public void localGalleryListsMyWorksSnsPacksAndDownloadedThemes() throws Exception {
		// Changed on the server before catalogue() runs, so the theme rows are filled with this
		// value.
		host.server().find("themes", "theme_id", 9).addProperty("lock_type", 0);
		catalogue();
		// Theme 9 is downloaded before 7, which is the order the grid must list them in.
		download(9);
		download(7);
		write(new File(app.getExternalFilesDir("diyimg"), "diy1.png"));
		// The numbers of these folders are the snstype extras expected below: folder 4 opens from
		// the second cell, folder 1 from the third.
		write(new File(app.getExternalFilesDir("gallery/1"), "1900000101.jpg"));
		write(new File(app.getExternalFilesDir("gallery/4"), "300000101.jpg"));

		GalleryTabActivity tab = start(GalleryTabActivity.class, new Intent());
		tab.findViewById(R.id.gallery_tab_right).performClick();
		GridView grid = (GridView) tab.getSupportFragmentManager().findFragmentByTag("local").getView().findViewById(R.id.grid);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			names.add(texts(grid.getAdapter().getView(i, null, grid)).get(0));
		// Downloaded themes in download order.
		assertEquals(Arrays.asList("我的作品", "人人好友", "新浪微博好友", "森林小鹿", "糖果时光"), names);

		Class<?>[] opens = { DIYPreviewActivity.class, SNSPreviewActivity.class, SNSPreviewActivity.class,
				GalleryPreviewActivity.class, GalleryPreviewActivity.class };
		// The first three values are read as "snstype" (0 for my works), the last two as theme ids
		// under "id".
		int[] extras = { 0, 4, 1, 9, 7 };
		for (int i = 0; i < opens.length; i++) {
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			Intent in = shadowOf(tab).getNextStartedActivity();
			assertEquals(opens[i].getName(), in.getComponent().getClassName());
			assertEquals(extras[i], in.getIntExtra(i < 3 ? "snstype" : "id", 0));
		}
	}
}
