package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.quatetra.avatar.ui.design.DesignActivity;
import com.quatetra.avatar.ui.design.DesignGuideActivity;
import com.quatetra.avatar.feed.FeedUtils;
import com.quatetra.avatar.ui.design.DesignShareActivity;
import com.quatetra.avatar.ui.design.DesignShareMoreActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.google.gson.JsonObject;
import com.quatetra.host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21-24: the design guide, the editor, sharing a design, my works. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DesignJobTest {
	@Rule
	public Host host = new Host();

	final Application app = RuntimeEnvironment.getApplication();

	/** Runs the main looper until done holds, giving background work real time (at most 10 s). */
	static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			SystemClock.sleep(0);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static <T extends Activity> T start(Class<T> cls, Intent i) {
		T a = Robolectric.buildActivity(cls, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Starts what a activity last asked for with startActivityForResult, as the screen it names. */
	static <T extends Activity> T next(Activity a, Class<T> cls) {
		Intent i = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return start(cls, i);
	}

	/** Hands a finished screen's result back to the activity that started it. */
	static void reply(Activity from, Activity to) {
		Intent i = shadowOf(to).getNextStartedActivityForResult().intent;
		shadowOf(to).receiveResult(i, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static File png(File f, int color, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	static void shot(View v, String name) throws Exception {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("/tmp/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The guide: start, the album, the crop app's reply; returns the editor it opens. */
	DesignActivity fromAlbum(int color) throws Exception {
		DesignGuideActivity guide = start(DesignGuideActivity.class, new Intent(app, DesignGuideActivity.class));
		guide.findViewById(R.id.start).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(guide).getNextStartedActivityForResult().intent;
		File picked = png(new File(app.getCacheDir(), "album.png"), color, 400, 300);
		shadowOf(guide).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(guide).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		png(new File(out.getPath()), color, 300, 300);
		shadowOf(guide).receiveResult(crop, Activity.RESULT_OK, new Intent());
		Intent editor = shadowOf(guide).getNextStartedActivity();
		assertEquals(DesignActivity.class.getName(), editor.getComponent().getClassName());
		return start(DesignActivity.class, editor);
	}

	/** A touch at (x, y) on the screen, handed to v. */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The content views of the editor's widgets, bottom to top. */
	static View content(ViewGroup canvas, int i) {
		return ((ViewGroup) canvas.getChildAt(i)).getChildAt(0);
	}

	static boolean near(int c, int r, int g, int b) {
		return Math.abs(Color.red(c) - r) < 40 && Math.abs(Color.green(c) - g) < 40 && Math.abs(Color.blue(c) - b) < 40;
	}

	static String qr(Bitmap b, int l, int t, int size) throws Exception {
		int[] px = new int[size * size];
		b.getPixels(px, 0, size, l, t, size, size);
		com.google.zxing.BinaryBitmap bb = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
				new com.google.zxing.RGBLuminanceSource(size, size, px)));
		return new com.google.zxing.qrcode.QRCodeReader().decode(bb).getText();
	}

	@Test
	public void editorAddsStickerTextEffectAndMoodThenSaves() throws Exception {
		DesignActivity ed = fromAlbum(Color.rgb(200, 40, 40));
		ViewGroup canvas = (ViewGroup) ed.findViewById(R.id.image);
		assertEquals(720, canvas.getWidth());
		// a sticker from the bar, then one from the full list (fetched from the server)
		ViewGroup bar = (ViewGroup) ed.findViewById(R.id.jb_panel_list);
		bar.getChildAt(1).performClick();
		bar.getChildAt(0).performClick();
		Activity sel = next(ed, com.quatetra.avatar.ui.design.SelectJBActivity.class);
		GridView grid = (GridView) sel.findViewById(android.R.id.list);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		reply(sel, ed);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, canvas.getChildCount());
		Bitmap jb = Global.jbImg;
		int disc = jb.getPixel(jb.getWidth() / 2, jb.getHeight() / 2);
		// the new sticker moved 200 px up and left by its handle-free content; the bar's deleted
		View moved = content(canvas, 1);
		touch(moved, MotionEvent.ACTION_DOWN, 300, 300);
		touch(moved, MotionEvent.ACTION_MOVE, 150, 150);
		touch(moved, MotionEvent.ACTION_UP, 100, 100);
		canvas.getChildAt(0).performClick();
		((ViewGroup) canvas.getChildAt(1)).getChildAt(2).performClick();
		assertEquals(1, canvas.getChildCount());

		// text, its colour and font
		ed.findViewById(R.id.tab2).performClick();
		Activity text = next(ed, com.quatetra.avatar.ui.design.DesignEditTextActivity.class);
		((EditText) text.findViewById(R.id.edit_text)).setText("Hello");
		text.findViewById(R.id.ok_btn).performClick();
		reply(text, ed);
		ed.findViewById(R.id.design_color).performClick();
		ed.findViewById(DesignActivity.ID_COLOR + 10).performClick();
		ed.findViewById(R.id.design_font).performClick();
		View font = ed.findViewById(DesignActivity.ID_FONT + 3);
		font.performClick();
		android.widget.TextView tv = (android.widget.TextView) content(canvas, 1);
		assertEquals("Hello", tv.getText().toString());
		assertEquals(((android.widget.Button) font).getTypeface(), tv.getTypeface());

		// effect 3 of the list: invert
		ed.findViewById(R.id.tab3).performClick();
		Activity effect = next(ed, com.quatetra.avatar.ui.design.DesignEffectActivity.class);
		((ViewGroup) effect.findViewById(R.id.lj_btn_list)).getChildAt(2).performClick();
		effect.findViewById(R.id.ok_btn).performClick();
		reply(effect, ed);

		// mood text as a QR code of the server's page
		ed.findViewById(R.id.tab4).performClick();
		Activity mood = next(ed, com.quatetra.avatar.ui.design.MoodActivity.class);
		((EditText) mood.findViewById(R.id.edit_text)).setText("meet me at noon");
		mood.findViewById(R.id.ok_btn).performClick();
		waitFor(mood::isFinishing);
		reply(mood, ed);
		shot(ed.getWindow().getDecorView(), "ed2");

		ed.findViewById(R.id.title_right_btn).performClick();
		File dir = ed.getExternalFilesDir("diyimg");
		waitFor(() -> dir.list() != null && dir.list().length == 1);
		Bitmap saved = Utils.getLocalImage(app, dir.listFiles()[0], false);
		try (FileOutputStream out = new FileOutputStream("/tmp/saved.png")) {
			saved.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(near(saved.getPixel(40, 680), 55, 215, 215));
		assertTrue(near(saved.getPixel(360, 410), 55, 215, 215));
		assertTrue(near(saved.getPixel(160, 160), Color.red(disc), Color.green(disc), Color.blue(disc)));
		int green = 0;
		for (int x = 0; x < 720; x += 2)
			for (int y = 264; y < 348; y += 2)
				green += near(saved.getPixel(x, y), 71, 200, 103) ? 1 : 0;
		assertTrue(green > 50);
		String url = qr(saved, 470, 470, 250);
		assertEquals("meet me at noon", host.server().find("moods", "text", "meet me at noon").get("text").getAsString());
		assertTrue(url, url.startsWith("http://api.avatar.example/"));
		assertTrue(Utils.getUrl(url).contains("meet me at noon"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(DesignShareMoreActivity.class.getName(),
				shadowOf(ed).getNextStartedActivity().getComponent().getClassName());
	}

	/** The editor as the feed's post button opens it, with one bar sticker on a picture; saved. */
	DesignActivity saveForShow(int color) {
		Bitmap pic = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		pic.eraseColor(color);
		Global.showImg = pic;
		DesignActivity ed = start(DesignActivity.class, new Intent(app, DesignActivity.class).putExtra("from", 2));
		((ViewGroup) ed.findViewById(R.id.jb_panel_list)).getChildAt(1).performClick();
		ed.findViewById(R.id.title_right_btn).performClick();
		File dir = ed.getExternalFilesDir("diyimg");
		waitFor(() -> dir.list() != null && dir.list().length > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return ed;
	}

	@Test
	public void designPostedToShowWithWeiboThenSetAsRenrenAvatar() throws Exception {
		String weibo = host.server().state.getAsJsonObject("accounts").getAsJsonObject("weibo").get("uid").getAsString();
		Global.setShowUid(app, "w" + weibo);
		DesignActivity ed = saveForShow(Color.rgb(30, 60, 200));
		Activity share = next(ed, DesignShareActivity.class);
		((EditText) share.findViewById(R.id.share_content)).setText("my new look");
		View toWeibo = share.findViewById(R.id.shareToWeibo);
		toWeibo.performClick();
		waitFor(toWeibo::isSelected);
		share.findViewById(R.id.title_btn).performClick();
		waitFor(() -> shadowOf(share).peekNextStartedActivity() != null);
		shot(share.getWindow().getDecorView(), "share");

		JsonObject feed = host.server().find("feeds", "tid", "w" + weibo);
		assertEquals("my new look", feed.getAsJsonObject("file").get("description").getAsString());
		assertEquals("weibo_standin", feed.get("name").getAsString());
		Bitmap posted = Utils.getImage(FeedUtils.getFeedImgUrl(feed.getAsJsonObject("file").get("file_path").getAsString()));
		assertTrue(near(posted.getPixel(5, posted.getHeight() - 5), 30, 60, 200));
		JsonObject post = host.server().find("sns_posts", "network", "weibo");
		assertEquals("my new look", post.get("msg").getAsString());
		assertEquals(weibo, post.get("uid").getAsString());

		Activity more = start(DesignShareMoreActivity.class, shadowOf(share).getNextStartedActivity());
		more.findViewById(R.id.set_renren_avatar_btn).performClick();
		waitFor(() -> host.server().state.has("renren_avatars"));
		waitFor(() -> "设置人人头像成功".equals(ShadowToast.getTextOfLatestToast()));
		JsonObject set = host.server().find("renren_avatars", "id", 1);
		byte[] jpeg = java.util.Base64.getDecoder().decode(set.get("picture").getAsString());
		Bitmap avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertTrue(near(avatar.getPixel(5, 5), 30, 60, 200));
		shot(more.getWindow().getDecorView(), "more");
	}
}
