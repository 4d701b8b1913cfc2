/*
 * Exercises ImportGalleryActivity, which puts a theme's pictures on contacts that have no photo,
 * matching by gender, and also the type 100 import run by LoadingActivity. `importer` opens the
 * screen, confirms its first dialog and returns once the progress panel hides. `hasPhoto` and
 * `galleryId` then read back what was written: the photo id, and the match row packed into one
 * number. The tests check which contacts are listed, the gender marks on each cell, which contacts
 * got photos, and the match rows.
 */
package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.quatetra.avatar.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 14: a theme set onto the contacts without a photo, by gender matching, and the older type 100 import. */
@RunWith(RobolectricTestRunner.class)
public class ThemeImportJobTest extends GalleryJobTestBase {

	/**
	 * A contact counts as having a photo only when its photo id is above 0.
	 */
	boolean hasPhoto(long contact) {
		return Utils.getPhotoIdFromContact(app.getContentResolver(), contact) > 0;
	}

	int galleryId(long contact) {
		Cursor c = app.getContentResolver().query(DBContentProvider.MATCH_CONTENT_URI, new String[] { "gallery_id", "gender" },
				"contact_id=" + contact, null, null);
		// Packs the first match row into gallery_id*10+gender so one assertion checks both; for
		// example picture 70001 with gender 1 gives 700011. A contact with no row gives 0.
		int g = c.moveToFirst() ? c.getInt(0) * 10 + c.getInt(1) : 0;
		c.close();
		return g;
	}

	static void maleMarksOnly(GridView grid) {
		// Exactly two cells are expected, one for each contact that fits the male theme.
		assertEquals(2, grid.getChildCount());
		for (int i = 0; i < grid.getChildCount(); i++) {
			assertEquals(View.INVISIBLE, grid.getChildAt(i).findViewById(R.id.female_mask).getVisibility());
			assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.male_mask).getVisibility());
		}
	}

	ImportGalleryActivity importer(int gallery) {
		ImportGalleryActivity a = start(ImportGalleryActivity.class, new Intent().putExtra("gallery_id", gallery));
		// The importer opens with a confirmation dialog; pressing its positive button starts the
		// work, and the hidden progress panel marks the end of that work.
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> a.findViewById(R.id.prog_panel).getVisibility() != View.VISIBLE);
		return a;
	}

	@Test
	public void themeIsSetOntoContactsByGender() {
		host.server().find("themes", "theme_id", 7).addProperty("quantity", 4);
		catalogue();
		download(7);
		// Three contacts, none with a photo; their ids are kept to check photos and match rows
		// afterwards.
		long zhang = host.addContact("张伟"), li = host.addContact("李娜"), ming = host.addContact("小明");
		ImportGalleryActivity a = importer(7);
		GridView grid = (GridView) a.findViewById(android.R.id.list);
		// Theme 7 is a male theme: the server knows 李娜 as female and leaves her out.
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			shown.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.name)).getText().toString());
		// Names are sorted because the adapter's order is not part of what is checked.
		shown.sort(null);
		assertEquals(Arrays.asList("小明", "张伟"), shown);
		// each cell marks its contact male only: when bound, and when filled in after a fling
		maleMarksOnly(grid);
		// During a fling the cells show the loading text instead of names. Going back to idle
		// fills them in again, and the marks must still be male only.
		a.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		grid.invalidateViews();
		waitFor(() -> "加载中...".equals(((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString()));
		a.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		maleMarksOnly(grid);

		// OK writes the photos; the screen finishes only when the writing is done.
		a.findViewById(R.id.ok_btn).performClick();
		waitFor(a::isFinishing);
		assertTrue(hasPhoto(zhang) && hasPhoto(ming));
		assertTrue(!hasPhoto(li));
		// gallery_id * 10 + gender: theme 7's pictures 1 and 2, male (1).
		List<Integer> ids = Arrays.asList(galleryId(zhang), galleryId(ming));
		ids.sort(null);
		// Theme 7's pictures 70001 and 70002 with gender 1 give 700011 and 700021. Which contact
		// got which picture is not fixed, so the list is sorted first.
		assertEquals(Arrays.asList(700011, 700021), ids);
		// The contact left out of the grid got no match row and no photo.
		assertEquals(0, galleryId(li));
	}

	@Test
	public void noContactOrNoMatchingGenderSetsNothing() {
		// theme 13 is a male theme
		catalogue();
		download(13);
		ImportGalleryActivity a = importer(13);
		// With no contacts at all, the message starts with a fixed text and OK simply closes the
		// screen.
		assertTrue(((TextView) a.findViewById(R.id.msg)).getText().toString().startsWith("无法批量设头像"));
		a.findViewById(R.id.ok_btn).performClick();
		assertTrue(a.isFinishing());

		// The only contact does not fit the male theme, so a warning dialog appears instead, and
		// confirming it closes the screen without writing a photo.
		long fang = host.addContact("王芳");
		ImportGalleryActivity b = importer(13);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("主题性别不相符，建议另选性别或混合头像包添加", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(b::isFinishing);
		assertTrue(!hasPhoto(fang));
	}

	@Test
	public void type100ImportSetsTheBuiltInThemeAtOnce() {
		long zhang = host.addContact("张伟"), fang = host.addContact("王芳"), ming = host.addContact("小明");
		// Type 100 with gallery 1 starts at once, with no confirming dialog, and the visible
		// gallery panel marks the end of the run.
		LoadingActivity a = start(LoadingActivity.class, new Intent().putExtra("type", 100).putExtra("gallery_id", 1));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		waitFor(() -> a.findViewById(R.id.gallery_panel).getVisibility() == View.VISIBLE);
		// built-in gallery 1 has both genders: every contact gets a picture
		assertEquals("全部空头像添加完成，如需更换主题，\r\n请先在设置页清除批量添加头像，重新添加", ((TextView) a.findViewById(R.id.msg2)).getText().toString());
		// One cell for each of the three contacts.
		assertEquals(3, ((GridView) a.findViewById(R.id.loading_grid)).getAdapter().getCount());
		assertTrue(hasPhoto(zhang) && hasPhoto(ming) && hasPhoto(fang));
		// the contacts' names went to the server over HTTPS
		assertTrue(host.opened.stream().anyMatch(u -> u.startsWith("https://open.example/taotao/v1/theme_avatar_gender?")));
		// Dividing by 10 drops the gender digit, which leaves built-in picture ids 101 to 103, one
		// for each contact.
		List<Integer> ids = Arrays.asList(galleryId(zhang) / 10, galleryId(fang) / 10, galleryId(ming) / 10);
		ids.sort(null);
		assertEquals(Arrays.asList(101, 102, 103), ids);
	}
}
