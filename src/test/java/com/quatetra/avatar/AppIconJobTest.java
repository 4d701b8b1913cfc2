package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.quatetra.avatar.share.ShareActivity;
import com.quatetra.avatar.utils.Global;

import java.util.HashMap;
import java.util.Map;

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

	private SelectAppIconActivity select(Intent intent) {
		SelectAppIconActivity a = start(SelectAppIconActivity.class, intent);
		waitFor(() -> a.mAdapter.getCount() > 0);
		return a;
	}

	/** Taps the app's cell in the grid. */
	private static void tapApp(SelectAppIconActivity a, String pkg) {
		for (int i = 0; i < a.mAdapter.getCount(); i++)
			if (pkg.equals(a.mAdapter.getItem(i).packageName))
				tapItem((GridView) a.findViewById(android.R.id.list), i);
	}

	/** The launcher shortcuts asked for, by the package they open. */
	private Map<String, Intent> shortcuts() {
		Map<String, Intent> out = new HashMap<String, Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
				Intent launch = i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				assertEquals(ShortCutActivity.ACTION, launch.getAction());
				out.put(launch.getStringExtra(ShortCutActivity.SHORT_CUT_PACKAGENAME), i);
			}
		return out;
	}

	/** The built-in theme's "app icons" button. */
	private SelectAppIconActivity batch() {
		tap(start(GalleryPreviewActivity.class, new Intent().putExtra("id", 1)), R.id.appicon_btn);
		return select(nextStarted());
	}

	@Test
	public void batchOfThemeIconsAndAShortcutOpeningItsApp() throws Exception {
		installApp("com.sina.weibo", "Weibo", Color.RED);
		ComponentName notes = installApp("org.example.notes", "Notes", Color.BLUE);
		// an app whose icon is adaptive, not a bitmap: its cell shows the icon drawn
		installApp("org.example.clock", "Clock", Color.GREEN);
		GradientDrawable layer = new GradientDrawable();
		layer.setColor(Color.GREEN);
		layer.setSize(108, 108);
		shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon("org.example.clock", new AdaptiveIconDrawable(layer, layer));
		SelectAppIconActivity a = batch();
		int clock = -1;
		for (int i = 0; i < a.mAdapter.getCount(); i++)
			if ("org.example.clock".equals(a.mAdapter.getItem(i).packageName))
				clock = i;
		View cell = a.mAdapter.getView(clock, null, (GridView) a.findViewById(android.R.id.list));
		Bitmap drawn = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.appicon)).getDrawable()).getBitmap();
		assertEquals(Color.GREEN, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
		// Weibo is a preferred app and starts chosen; Notes is tapped in
		tapApp(a, "org.example.notes");
		tap(a, R.id.ok_btn);
		Map<String, Intent> sc = shortcuts();
		assertEquals(2, sc.size());
		assertEquals("已添加2个桌面图标", ShadowToast.getTextOfLatestToast());
		assertEquals("Notes", sc.get("org.example.notes").getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		for (Intent i : sc.values()) {
			Bitmap icon = i.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
			// a theme picture at the launcher's size, not the app's own icon
			assertEquals(Global.LAUNCHER_ICON_SIZE, icon.getWidth());
			assertTrue(icon.getPixel(10, 10) != Color.RED && icon.getPixel(10, 10) != Color.BLUE);
		}
		assertEquals(5, openNext(ShareActivity.class).getIntent().getIntExtra("type", 0));

		// the launcher's shortcut opens Notes
		Intent launch = sc.get("org.example.notes").getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertTrue(start(ShortCutActivity.class, outside(launch)).isFinishing());
		assertEquals(notes, nextStarted().getComponent());
	}

	@Test
	public void singlePictureAsIconAndEmptyBatch() throws Exception {
		installApp("org.example.notes", "Notes", Color.BLUE);
		// the full-screen pager's "set as" > "app icon", one app picked
		GalleryPreviewSingleActivity p = start(GalleryPreviewSingleActivity.class, new Intent().putExtra("type", "theme")
				.putExtra("theme_id", 15).putExtra("theme_count", 12).putExtra("pos", 2));
		waitFor(() -> p.cachedViews.get(2) != null && p.cachedViews.get(2).getDrawable() != null);
		tap(p, R.id.set);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		SelectAppIconActivity a = select(shadowOf(p).peekNextStartedActivityForResult().intent);
		assertFalse(a.findViewById(R.id.ok_btn).isEnabled());
		tapApp(a, "org.example.notes");
		tap(a, R.id.ok_btn);
		giveResult(a, p);
		Intent sc = shortcuts().get("org.example.notes");
		assertEquals("Notes", sc.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertTrue(sameColour((Bitmap) sc.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON), "http://tp.images.example/avatar_theme/package/0015/0003.jpg"));

		// a batch with no app chosen (no preferred app installed) adds nothing
		tap(batch(), R.id.ok_btn);
		assertEquals("你还没添加个性图标哦～", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shortcuts().size());
	}
}
