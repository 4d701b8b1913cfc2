package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quatetra.avatar.pick.MyAvatarFragment;
import com.quatetra.avatar.pick.PickGalleryTabActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 19: another app picks an avatar: from a search (PICK), and from the user's own avatars (the app's PICK action). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickJobTest extends PickJobBase {

	@Test
	public void pickFromSearchAndFromMyAvatars() throws Exception {
		// PICK: the gallery's search, a result chosen
		GalleryTabActivity g = start(GalleryTabActivity.class, outside(new Intent(Intent.ACTION_PICK).setType("image/*")));
		tap(g, R.id.gallery_tab_left);
		View tab = g.mSearchF.getView();
		((EditText) tab.findViewById(R.id.search_text)).setText("熊");
		tab.findViewById(R.id.search_btn).performClick();
		SearchAvatarActivity s = openNext(SearchAvatarActivity.class);
		waitFor(() -> s.mAdapter.getCount() > 0);
		assertFalse(s.okBtn.isEnabled());
		tapItem(s.mGrid, 3);
		tap(s, R.id.ok_btn);
		giveResult(s, g);
		assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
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
		tap(p, R.id.gallery_tab_left);
		MyAvatarFragment my = (MyAvatarFragment) p.getSupportFragmentManager().findFragmentByTag("my");
		View v = my.getView();
		GridView grid = (GridView) v.findViewById(R.id.grid);
		assertEquals(2, grid.getCount());
		assertFalse(v.findViewById(R.id.bottom_btn).isEnabled());
		tapItem(grid, 1);
		v.findViewById(R.id.bottom_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		picked = new File(shadowOf(p).getResultIntent().getData().getPath());
		assertEquals("r" + Global.gRenren.getUserId(), picked.getName());
		assertTrue(sameColour(picked, renren));
		assertTrue(p.isFinishing());
	}

	@Test
	public void pickScreenTabs() throws Exception {
		PickGalleryTabActivity p = start(PickGalleryTabActivity.class, outside(new Intent(PickGalleryTabActivity.ACTION)));
		// the themes tab first, my avatars and about us a tap away; nothing is returned without a choice
		assertTrue(p.findViewById(R.id.gallery_tab_center).isSelected());
		tap(p, R.id.gallery_tab_right);
		TextView about = (TextView) ((ViewGroup) p.getSupportFragmentManager().findFragmentByTag("about").getView()).getChildAt(0);
		assertTrue(about.isShown());
		assertTrue(about.getText().toString().contains(Global.getVersionName(p)));
		tap(p, R.id.gallery_tab_left);
		assertFalse(about.isShown());
		assertFalse(p.findViewById(R.id.bottom_btn).isEnabled());
		assertFalse(p.isFinishing());
	}
}
