package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 17: avatar search by tag and by text, its next pages in the grid and in the full-screen pager. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest extends PickJobBase {

	/** The gallery's search tab. */
	private View searchTab() {
		GalleryTabActivity g = start(GalleryTabActivity.class, new Intent());
		tap(g, R.id.gallery_tab_left);
		return g.mSearchF.getView();
	}

	private static Button button(View v, String text) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(text))
			return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null)
				return b;
		}
		return null;
	}

	/** The ids of the server's themes whose name, author or category holds the word. */
	private Set<Integer> themesWith(String word) {
		Set<Integer> ids = new HashSet<Integer>();
		for (JsonElement e : host.server().list("themes")) {
			JsonObject t = e.getAsJsonObject();
			if ((t.get("theme_name").getAsString() + t.get("author").getAsString()).contains(word))
				ids.add(t.get("theme_id").getAsInt());
		}
		for (JsonElement e : host.server().list("categories"))
			if (e.getAsJsonObject().get("category_name").getAsString().contains(word))
				for (JsonElement id : e.getAsJsonObject().getAsJsonArray("themes"))
					ids.add(id.getAsInt());
		return ids;
	}

	private static int themeOf(String url) {
		return Integer.parseInt(url.replaceFirst(".*/(\\d{4})/\\d{4}\\.jpg$", "$1"));
	}

	@Test
	public void byTagWithMorePagesThenByText() throws Exception {
		button(searchTab(), "可爱").performClick();
		SearchAvatarActivity s = openNext(SearchAvatarActivity.class);
		waitFor(() -> s.mAdapter.getCount() == 24);
		// the grid pulled up brings the second page
		s.onPullUpToRefresh(s.mPullToRefreshGridView);
		waitFor(() -> s.mAdapter.getCount() == 48);
		Set<Integer> cute = themesWith("可爱");
		for (int i = 0; i < 48; i++)
			assertTrue(cute.contains(themeOf(s.mAdapter.getItem(i))));
		assertEquals(48, s.mGrid.getCount());

		// the last picture opens the pager, which brings the rest
		tapItem(s.mGrid, 47);
		GalleryPreviewSingleActivity p = openNext(GalleryPreviewSingleActivity.class);
		int all = 0;
		for (int id : cute)
			all += host.server().find("themes", "theme_id", id).get("quantity").getAsInt();
		final int total = all;
		waitFor(() -> p.theme_count == total);
		assertEquals("49 / " + total, ((TextView) p.findViewById(R.id.header_text)).getText().toString());
		assertEquals(s.mAdapter.getItem(47), p.searchAvatarLi.get(47));

		// typed text: the author's themes
		((EditText) s.findViewById(R.id.search_text)).setText("桃桃");
		tap(s, R.id.search_btn);
		waitFor(() -> s.mAdapter.getCount() > 0 && themeOf(s.mAdapter.getItem(0)) != themeOf(p.searchAvatarLi.get(0)));
		Set<Integer> found = new HashSet<Integer>();
		for (int i = 0; i < s.mAdapter.getCount(); i++)
			found.add(themeOf(s.mAdapter.getItem(i)));
		assertEquals(themesWith("桃桃"), found);
		assertEquals(20, s.mAdapter.getCount());
	}

	@Test
	public void emptyQueryAndNoMatch() throws Exception {
		View tab = searchTab();
		tab.findViewById(R.id.search_btn).performClick();
		assertEquals("请输入头像名称", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		((EditText) tab.findViewById(R.id.search_text)).setText("没有这个");
		tab.findViewById(R.id.search_btn).performClick();
		SearchAvatarActivity s = openNext(SearchAvatarActivity.class);
		waitFor(() -> s.findViewById(R.id.prog_panel).getVisibility() != View.VISIBLE);
		assertEquals(0, s.mAdapter.getCount());
		assertEquals(View.GONE, s.findViewById(R.id.tag_list).getVisibility());
	}
}
