package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;

import com.quatetra.avatar.share.ShareActivity;
import com.quatetra.avatar.utils.Global;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 15: theme pictures as app-icon shortcuts, in a batch and one at a time, and a shortcut opening its app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppIconJobTest extends PickJobBase {

	private SelectAppIconActivity select(Intent intent) throws InterruptedException {
		SelectAppIconActivity a = start(SelectAppIconActivity.class, intent);
		waitFor(() -> a.mAdapter.getCount() > 0);
		return a;
	}

	private static int position(SelectAppIconActivity a, String pkg) {
		for (int i = 0; i < a.mAdapter.getCount(); i++)
			if (pkg.equals(a.mAdapter.getItem(i).packageName))
				return i;
		throw new AssertionError(pkg + " not in the grid");
	}

	private List<Intent> shortcuts() {
		List<Intent> out = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
				out.add(i);
		return out;
	}

	@Test
	public void batchOfThemeIconsAndAShortcutOpeningItsApp() throws Exception {
		installApp("com.sina.weibo", "Weibo", Color.RED);
		ComponentName notes = installApp("org.example.notes", "Notes", Color.BLUE);
		installApp("org.example.clock", "Clock", Color.GREEN);
		// the built-in theme's "app icons" button
		tap(start(GalleryPreviewActivity.class, new Intent().putExtra("id", 1)), R.id.appicon_btn);
		SelectAppIconActivity a = select(nextStarted());
		GridView grid = (GridView) a.findViewById(android.R.id.list);
		// Weibo is a preferred app and starts selected; Notes is tapped in
		assertFalse(a.mAdapter.getItem(position(a, "com.sina.weibo")).isEmpty());
		tapItem(grid, position(a, "org.example.notes"));
		tap(a, R.id.ok_btn);

		List<Intent> sc = shortcuts();
		assertEquals(2, sc.size());
		assertEquals("已添加2个桌面图标", ShadowToast.getTextOfLatestToast());
		List<String> pkgs = new ArrayList<String>();
		for (Intent i : sc) {
			Intent launch = i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			assertEquals(ShortCutActivity.ACTION, launch.getAction());
			pkgs.add(launch.getStringExtra(ShortCutActivity.SHORT_CUT_PACKAGENAME));
			Bitmap icon = i.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
			assertEquals(Global.LAUNCHER_ICON_SIZE, icon.getWidth());
			// a theme picture, not the app's own icon
			int c = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
			assertTrue(c != Color.RED && c != Color.BLUE);
		}
		assertTrue(pkgs.contains("com.sina.weibo") && pkgs.contains("org.example.notes"));
		assertEquals("Notes", sc.get(pkgs.indexOf("org.example.notes")).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent share = nextStarted();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(5, share.getIntExtra("type", 0));
		assertTrue(a.isFinishing());

		// the launcher's shortcut for Notes opens Notes
		Intent launch = sc.get(pkgs.indexOf("org.example.notes")).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		Activity sca = start(ShortCutActivity.class, outside(launch));
		assertEquals(notes, nextStarted().getComponent());
		assertTrue(sca.isFinishing());
	}

	@Test
	public void singlePictureAsIconAndEmptyBatch() throws Exception {
		installApp("org.example.notes", "Notes", Color.BLUE);
		// a theme picture in the full-screen pager, "set as" > "app icon", one app picked
		String url = "http://tp.images.example/avatar_theme/package/0003/0003.jpg";
		GalleryPreviewSingleActivity p = start(GalleryPreviewSingleActivity.class, new Intent().putExtra("type", "theme")
				.putExtra("theme_id", 3).putExtra("theme_count", 12).putExtra("pos", 2));
		waitFor(() -> p.cachedViews.get(2) != null && p.cachedViews.get(2).getDrawable() != null);
		tap(p, R.id.set);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		SelectAppIconActivity a = select(shadowOf(p).peekNextStartedActivityForResult().intent);
		assertFalse(a.findViewById(R.id.ok_btn).isEnabled());
		tapItem((GridView) a.findViewById(android.R.id.list), position(a, "org.example.notes"));
		tap(a, R.id.ok_btn);
		giveResult(a, p);
		Intent sc = shortcuts().get(0);
		Intent launch = sc.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("org.example.notes", launch.getStringExtra(ShortCutActivity.SHORT_CUT_PACKAGENAME));
		assertEquals("Notes", sc.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertTrue(sameColour((Bitmap) sc.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON), url));

		// a batch with no app chosen (none of the preferred apps is installed) adds nothing
		tap(start(GalleryPreviewActivity.class, new Intent().putExtra("id", 1)), R.id.appicon_btn);
		tap(select(nextStarted()), R.id.ok_btn);
		assertEquals("你还没添加个性图标哦～", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shortcuts().size());
	}
}
