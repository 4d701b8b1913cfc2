package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatetra.avatar.pick.MyAvatarFragment;
import com.quatetra.avatar.pick.PickGalleryTabActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 17 to 19: avatar search by tag and by text with its next pages, the Weibo friends' avatar
 * pack downloaded, browsed and picked from, and another app picking an avatar (GET_CONTENT from
 * the pack, PICK from a search, the app's own PICK action from my avatars).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickJobTest extends PickJobBase {
	/** The gallery's search tab. */
	private static View searchTab(GalleryTabActivity g) {
		tap(g, R.id.gallery_tab_left);
		return g.mSearchF.getView();
	}

	/** The tag button of the search tab with the text. */
	private static Button tag(View tab, String text) {
		ViewGroup rows = (ViewGroup) tab.findViewById(R.id.tag_list);
		for (int i = 1; i < rows.getChildCount(); i++)
			for (int j = 0; j < ((ViewGroup) rows.getChildAt(i)).getChildCount(); j++) {
				Button b = (Button) ((ViewGroup) rows.getChildAt(i)).getChildAt(j);
				if (b.getText().toString().equals(text))
					return b;
			}
		return null;
	}

	/** The themes of the pictures found. */
	private Set<Integer> themes(List<String> urls) {
		Set<Integer> ids = new HashSet<Integer>();
		for (String u : urls)
			ids.add(Integer.parseInt(u.replaceFirst(".*/(\\d{4})/\\d{4}\\.jpg$", "$1")));
		return ids;
	}

	/** How many pictures the themes have. */
	private int pictures(Set<Integer> themes) {
		int n = 0;
		for (int id : themes)
			n += host.server().find("themes", "theme_id", id).get("quantity").getAsInt();
		return n;
	}

	@Test
	public void byTagWithMorePagesThenByText() throws Exception {
		tag(searchTab(start(GalleryTabActivity.class, new Intent())), "可爱").performClick();
		SearchAvatarActivity s = openNext(SearchAvatarActivity.class);
		waitFor(() -> s.mGrid.getCount() == 24);
		// the grid pulled up brings the second page
		s.onPullUpToRefresh(s.mPullToRefreshGridView);
		waitFor(() -> s.mGrid.getCount() == 48);
		// the category's themes
		Set<Integer> cute = new HashSet<Integer>();
		for (JsonElement id : host.server().find("categories", "category_name", "可爱").getAsJsonArray("themes"))
			cute.add(id.getAsInt());
		assertTrue(cute.containsAll(themes(s.avatarList)));

		// the last but one picture opens the pager; moved on to the last, it brings the rest
		tapItem(s.mGrid, 46);
		GalleryPreviewSingleActivity p = openNext(GalleryPreviewSingleActivity.class);
		p.pager.setCurrentItem(47);
		waitFor(() -> p.theme_count == pictures(cute));
		assertEquals("49 / " + pictures(cute), ((TextView) p.findViewById(R.id.header_text)).getText().toString());
		// the page that stood for "load more" now shows the first new result
		waitFor(() -> p.cachedViews.get(48) != null);
		assertEquals(s.avatarList, p.searchAvatarLi.subList(0, 48));
		assertEquals(cute, themes(p.searchAvatarLi));

		// typed text while the tag's next page still loads: the author's themes alone, all on one page
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		s.onPullUpToRefresh(s.mPullToRefreshGridView);
		((EditText) s.findViewById(R.id.search_text)).setText("桃桃");
		tap(s, R.id.search_btn);
		background.runAll();
		ShadowPausedAsyncTask.reset();
		waitFor(() -> s.mGrid.getCount() > 0 && !s.avatarList.get(0).equals(p.searchAvatarLi.get(0)));
		Set<Integer> mine = themes(s.avatarList);
		assertEquals(2, mine.size());
		for (int id : mine)
			assertEquals("桃桃", host.server().find("themes", "theme_id", id).get("author").getAsString());
		assertEquals(pictures(mine), s.mGrid.getCount());
	}

	@Test
	public void emptyQueryAndNoMatch() throws Exception {
		View tab = searchTab(start(GalleryTabActivity.class, new Intent()));
		tab.findViewById(R.id.search_btn).performClick();
		assertEquals("请输入头像名称", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		((EditText) tab.findViewById(R.id.search_text)).setText("没有这个");
		tab.findViewById(R.id.search_btn).performClick();
		SearchAvatarActivity s = openNext(SearchAvatarActivity.class);
		waitFor(() -> s.findViewById(R.id.prog_panel).getVisibility() != View.VISIBLE);
		assertEquals(0, s.mAdapter.getCount());
		assertEquals(View.GONE, s.findViewById(R.id.tag_list).getVisibility());

		// pulled up before any search: there is nothing to load, and the pull ends
		SearchAvatarActivity none = start(SearchAvatarActivity.class, new Intent());
		// (as a released pull does: the view refreshing, then the listener told)
		none.mPullToRefreshGridView.setRefreshing(false);
		none.onPullUpToRefresh(none.mPullToRefreshGridView);
		waitFor(() -> !none.mPullToRefreshGridView.isRefreshing());
	}

	/** The gallery's local tab, opened by intent, and the pack in its first cell tapped. */
	private SNSPreviewActivity openPack(GalleryTabActivity g) {
		tap(g, R.id.gallery_tab_right);
		tapItem(((LocalGalleryFragment) g.mLocalF).mGrid, 0);
		SNSPreviewActivity s = openNext(SNSPreviewActivity.class);
		waitFor(() -> s.prog_panel.getVisibility() != View.VISIBLE);
		return s;
	}

	/** The friend's avatar URL that the pack's file was saved from. */
	private String friendAvatar(File f) throws Exception {
		for (JsonElement e : host.server().state.getAsJsonObject("accounts").getAsJsonObject("weibo").getAsJsonArray("friends")) {
			String url = e.getAsJsonObject().get("avatar").getAsString();
			if (f.getName().equals(Utils.toHexString(MessageDigest.getInstance("MD5").digest(url.getBytes())) + ".jpg"))
				return url;
		}
		return null;
	}

	@Test
	public void friendsPackDownloadedBrowsedAndPicked() throws Exception {
		loginWeibo();
		int friends = host.server().state.getAsJsonObject("accounts").getAsJsonObject("weibo").getAsJsonArray("friends").size();
		// another app asks for a picture
		GalleryTabActivity g = start(GalleryTabActivity.class, outside(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")));
		SNSPreviewActivity s = openPack(g);
		assertEquals(friends, s.mAdapter.getCount());
		// the device and account ids went to the server over HTTPS
		assertTrue(host.opened.stream().anyMatch(u -> u.startsWith("https://open.example/avatar/v1/get_fri_image_url?imei=")));
		tapItem(s.mGrid, 2);
		tap(s, R.id.import_btn);
		giveResult(s, g);
		File picked = new File(shadowOf(g).getResultIntent().getData().getPath());
		assertEquals(s.mAdapter.getItem(2), picked);
		assertTrue(sameColour(picked, friendAvatar(picked)));

		// in the gallery the pack opens from storage, and a picture opens full screen
		SNSPreviewActivity b = openPack(start(GalleryTabActivity.class, new Intent()));
		assertEquals(friends, b.mAdapter.getCount());
		tapItem(b.mGrid, 4);
		GalleryPreviewSingleActivity p = openNext(GalleryPreviewSingleActivity.class);
		assertEquals("5 / " + friends, ((TextView) p.findViewById(R.id.header_text)).getText().toString());
	}

	@Test
	public void packNeedsItsLogin() throws Exception {
		// no login, nothing stored: no pack offered
		GalleryTabActivity g = start(GalleryTabActivity.class, new Intent());
		tap(g, R.id.gallery_tab_right);
		assertEquals(0, ((LocalGalleryFragment) g.mLocalF).mGrid.getCount());
		// logged out with the pack stored, its refresh needs the login back
		loginWeibo();
		SNSPreviewActivity s = openPack(start(GalleryTabActivity.class, new Intent()));
		Global.gWeiboToken.clear(app);
		List<File> kept = Utils.LoadSNSAvatarFromSD(app, 1);
		tap(s, R.id.title_btn);
		waitFor(() -> s.isFinishing());
		assertEquals("无法读取好友列表，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertEquals(kept, Utils.LoadSNSAvatarFromSD(app, 1));
	}

	@Test
	public void pickFromSearchAndFromMyAvatars() throws Exception {
		// PICK: the gallery's search, a result chosen
		GalleryTabActivity g = start(GalleryTabActivity.class, outside(new Intent(Intent.ACTION_PICK).setType("image/*")));
		View tab = searchTab(g);
		((EditText) tab.findViewById(R.id.search_text)).setText("熊");
		tab.findViewById(R.id.search_btn).performClick();
		SearchAvatarActivity s = openNext(SearchAvatarActivity.class);
		waitFor(() -> s.mAdapter.getCount() > 0);
		assertFalse(s.okBtn.isEnabled());
		tapItem(s.mGrid, 3);
		// the picked picture shows the selector's orange stroke, the others none
		assertEquals(0xffff9800, corner(s.mGrid, 3));
		assertNotEquals(0xffff9800, corner(s.mGrid, 2));
		tap(s, R.id.ok_btn);
		giveResult(s, g);
		File picked = new File(shadowOf(g).getResultIntent().getData().getPath());
		assertTrue(sameColour(picked, s.mAdapter.getItem(3)));

		// the app's own PICK action: my avatars, from the Weibo and Renren logins
		loginWeibo();
		Global.gRenren.login(null, true);
		JsonObject accounts = host.server().state.getAsJsonObject("accounts");
		String weibo = accounts.getAsJsonObject("weibo").get("avatar").getAsString();
		String renren = accounts.getAsJsonObject("renren").get("avatar").getAsString();
		Utils.storeFile(app, fetch(weibo), "w" + Global.gWeiboToken.uid);
		Utils.storeFile(app, fetch(renren), "r" + Global.gRenren.getUserId());
		PickGalleryTabActivity p = start(PickGalleryTabActivity.class, outside(new Intent(PickGalleryTabActivity.ACTION)));
		// themes first; about us and my avatars a tap away
		assertTrue(p.findViewById(R.id.gallery_tab_center).isSelected());
		tap(p, R.id.gallery_tab_right);
		TextView about = (TextView) ((ViewGroup) p.getSupportFragmentManager().findFragmentByTag("about").getView()).getChildAt(0);
		assertTrue(about.isShown() && about.getText().toString().contains(Global.getVersionName(p)));
		tap(p, R.id.gallery_tab_left);
		assertFalse(about.isShown());
		MyAvatarFragment my = (MyAvatarFragment) p.getSupportFragmentManager().findFragmentByTag("my");
		View v = my.getView();
		GridView grid = (GridView) v.findViewById(R.id.grid);
		// the avatars the logins left
		assertEquals(2, grid.getCount());
		assertFalse(v.findViewById(R.id.bottom_btn).isEnabled());
		tapItem(grid, 1);
		v.findViewById(R.id.bottom_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		picked = new File(shadowOf(p).getResultIntent().getData().getPath());
		assertEquals("r" + Global.gRenren.getUserId(), picked.getName());
		assertTrue(sameColour(picked, renren));
	}
}
