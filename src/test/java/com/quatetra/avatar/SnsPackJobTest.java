package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 18, with job 19's GET_CONTENT: the Weibo friends' avatar pack downloaded, browsed, and a picture of it handed to another app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnsPackJobTest extends PickJobBase {

	/** The gallery's local tab, opened by intent, and the pack in its first cell tapped. */
	private SNSPreviewActivity openPack(GalleryTabActivity g) throws InterruptedException {
		tap(g, R.id.gallery_tab_right);
		tapItem(((LocalGalleryFragment) g.mLocalF).mGrid, 0);
		SNSPreviewActivity s = openNext(SNSPreviewActivity.class);
		waitFor(() -> s.prog_panel.getVisibility() != android.view.View.VISIBLE);
		return s;
	}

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
		assertEquals("新浪微博好友", ((TextView) s.findViewById(R.id.header_text)).getText().toString());
		assertEquals(friends, s.mAdapter.getCount());
		assertEquals(friends, Utils.LoadSNSAvatarFromSD(app, 1).size());
		tapItem(s.mGrid, 2);
		tap(s, R.id.import_btn);
		giveResult(s, g);
		assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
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
		Global.init(app);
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
}
