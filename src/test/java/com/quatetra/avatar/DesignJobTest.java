/*
 * Robolectric tests that drive the design screens end to end: each test starts an activity, clicks
 * or touches its views, hands started intents and results between activities by hand, then checks
 * the server state held by the Host rule, the toasts and the pixels of the images produced. Static
 * helpers wrap the Robolectric plumbing: start builds and resumes a screen, next takes the intent
 * a screen queued and starts it, reply returns a result, and waitFor pumps the main looper while
 * background threads run in real time. Instance helpers build reusable starting points, such as an
 * editor on a one-colour picture or a saved design. Colours are compared per channel with a
 * tolerance, never exactly.
 */
package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatetra.avatar.feed.FeedShowActivity;
import com.quatetra.avatar.feed.FeedUtils;
import com.quatetra.avatar.ui.design.DesignActivity;
import com.quatetra.avatar.ui.design.DesignGuideActivity;
import com.quatetra.avatar.ui.design.DesignShareActivity;
import com.quatetra.avatar.ui.design.DesignShareMoreActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.host.Host;
import com.quatetra.host.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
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
	/**
	 * Gives each test its server, through host.server(), and the records host.opened and
	 * host.onMainThread that the assertions read.
	 */
	@Rule
	public Host host = new Host();

	/**
	 * The Robolectric application, used to build intents, reach the app's folders and read its
	 * strings.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/** Runs the main looper until done holds, giving background work real time (at most 10 s). */
	static void waitFor(BooleanSupplier done) {
		// Each pass sleeps 50 ms of real time so background threads progress, then advances the
		// main looper's clock by 50 ms to run what they posted; 200 passes give the 10 s bound.
		// The condition is checked before each pass, so one already true returns at once.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Checked again after the last pass, so a timeout fails the test instead of returning
		// quietly.
		assertTrue("timed out", done.getAsBoolean());
	}

	static <T extends Activity> T start(Class<T> cls, Intent i) {
		// setup() takes the activity through create, start, resume and makes it visible; the idle
		// then runs tasks posted during those steps.
		T a = Robolectric.buildActivity(cls, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Starts the next screen a asked for, checking it is cls. */
	static <T extends Activity> T next(Activity a, Class<T> cls) {
		// getNextStartedActivity removes the intent from the queue, so each started screen is
		// taken once; the class-name check catches a screen that opened something else.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return start(cls, i);
	}

	/** Hands a finished screen's result back to the activity that started it. */
	static void reply(Activity from, Activity to) {
		// The request intent is the one the screen was started with, which lets Robolectric match
		// the result to the request it answers; code and data are whatever the screen set before
		// finishing.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes a w by h PNG filled with one colour, creating missing parent folders, and returns f
	 * so the call can be nested, as in fromPhoto.
	 */
	static File png(File f, int color, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	DesignActivity fromAlbum(int color) throws Exception {
		return fromPhoto(color, false);
	}

	/** The guide: start, the album's (or the camera's) and then the crop app's replies; returns the editor it opens. */
	DesignActivity fromPhoto(int color, boolean camera) throws Exception {
		DesignGuideActivity guide = start(DesignGuideActivity.class, new Intent(app, DesignGuideActivity.class));
		guide.findViewById(R.id.start).performClick();
		// Item 0 of the guide's source dialog leads to the photo route; library() picks item 1
		// instead.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(guide).getNextStartedActivity();
		if (camera) {
			// The camera app offered in the chooser writes its shot where asked and replies without data.
			Intent shot = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
			// The 400 by 300 shot is written at the path of the EXTRA_OUTPUT Uri the guide put in
			// the capture intent.
			png(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), color, 400, 300);
			// No data in the reply: the shot is only reachable through the output Uri the guide
			// chose.
			shadowOf(guide).receiveResult(chooser, Activity.RESULT_OK, null);
		} else {
			// The album reply carries the picked picture's file Uri as its data.
			File picked = png(new File(app.getCacheDir(), "album.png"), color, 400, 300);
			shadowOf(guide).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		}
		Intent crop = shadowOf(guide).getNextStartedActivity();
		// Either route leads the guide to send the picture to the crop action next.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Acts as the crop app: copies the input picture unchanged to the output path the guide
		// named, so the editor still sees one solid colour.
		java.nio.file.Files.copy(new File(crop.getData().getPath()).toPath(), new File(out.getPath()).toPath());
		// The reply carries no data; the cropped picture is the copied file.
		shadowOf(guide).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// Only after the crop reply does the guide open the editor, which is started here so its
		// views can be inspected.
		Intent editor = shadowOf(guide).getNextStartedActivity();
		assertEquals(DesignActivity.class.getName(), editor.getComponent().getClassName());
		return start(DesignActivity.class, editor);
	}

	/** A touch at (x, y) on the screen, handed to v. */
	static void touch(View v, int action, float x, float y) {
		// The event goes straight to v, so x and y reach its listener as given; recycle returns it
		// to the MotionEvent pool once dispatch is done.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The content views of the editor's widgets, bottom to top. */
	static View content(ViewGroup canvas, int i) {
		// Each canvas child is a widget group whose child 0 holds its content; the tests use its
		// children 1, 2 and 3 as the rotate, delete and scale handles.
		return ((ViewGroup) canvas.getChildAt(i)).getChildAt(0);
	}

	/** Whether a text view under v shows text. */
	static boolean shows(View v, String text) {
		// A depth-first search that matches the whole text exactly; a view that is neither a
		// TextView nor a ViewGroup matches nothing.
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString()))
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	static boolean near(int c, int r, int g, int b) {
		// Each channel must differ by less than 40, alpha ignored: (230, 40, 40) is near (200, 40,
		// 40), but (240, 40, 40) is not.
		return Math.abs(Color.red(c) - r) < 40 && Math.abs(Color.green(c) - g) < 40 && Math.abs(Color.blue(c) - b) < 40;
	}

	static String qr(Bitmap b, int l, int t, int size) throws Exception {
		// getPixels copies the size by size square whose top-left corner is (l, t) into px, row
		// after row with stride size.
		int[] px = new int[size * size];
		b.getPixels(px, 0, size, l, t, size, size);
		com.google.zxing.BinaryBitmap bb = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
				new com.google.zxing.RGBLuminanceSource(size, size, px)));
		// decode throws when no QR code is found in the square, which fails the calling test.
		return new com.google.zxing.qrcode.QRCodeReader().decode(bb).getText();
	}

	@Test
	public void editorAddsStickerTextEffectAndMoodThenSaves() throws Exception {
		DesignActivity ed = fromAlbum(Color.rgb(200, 40, 40));
		ViewGroup canvas = (ViewGroup) ed.findViewById(R.id.image);
		// 360 dp at xhdpi, 2 px per dp, is 720 px, so the canvas spans the whole configured screen
		// width.
		assertEquals(720, canvas.getWidth());
		// a sticker from the bar, then one from the full list (fetched from the server)
		ViewGroup bar = (ViewGroup) ed.findViewById(R.id.jb_panel_list);
		// Bar item 1 adds its sticker straight away; item 0 opens the full sticker list.
		bar.getChildAt(1).performClick();
		bar.getChildAt(0).performClick();
		Activity sel = next(ed, com.quatetra.avatar.ui.design.SelectJBActivity.class);
		GridView grid = (GridView) sel.findViewById(android.R.id.list);
		// Cleared so the check below sees only what was recorded while the listed sticker was
		// fetched.
		host.onMainThread.clear();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// the sticker is downloaded off the main thread, then the list closes
		waitFor(sel::isFinishing);
		// Nothing may have been recorded on the main thread during the download.
		assertEquals(List.of(), host.onMainThread);
		reply(sel, ed);
		shadowOf(Looper.getMainLooper()).idle();
		// The bar sticker plus the listed one make two widgets.
		assertEquals(2, canvas.getChildCount());
		Bitmap jb = Global.jbImg;
		// The centre colour of the bitmap in Global.jbImg, kept to recognise that sticker in the
		// saved picture.
		int disc = jb.getPixel(jb.getWidth() / 2, jb.getHeight() / 2);
		// the new sticker moved 200 px up and left by its content
		View moved = content(canvas, 1);
		// From (300, 300) through (150, 150) to (100, 100): 200 px up and 200 px left in all.
		touch(moved, MotionEvent.ACTION_DOWN, 300, 300);
		touch(moved, MotionEvent.ACTION_MOVE, 150, 150);
		touch(moved, MotionEvent.ACTION_UP, 100, 100);
		// then made 80 px larger by its scale handle and turned a quarter by its rotate handle
		ViewGroup widget = (ViewGroup) canvas.getChildAt(1);
		int width = widget.getWidth();
		// A 40 px diagonal drag of the scale handle, (500, 500) to (540, 540), must widen the
		// widget by 80 px.
		touch(widget.getChildAt(3), MotionEvent.ACTION_DOWN, 500, 500);
		touch(widget.getChildAt(3), MotionEvent.ACTION_UP, 540, 540);
		assertEquals(width + 80, widget.getWidth());
		android.graphics.Rect r = new android.graphics.Rect();
		widget.getGlobalVisibleRect(r);
		// The widget's centre on screen, taken from its visible rectangle.
		int cx = r.left + widget.getWidth() / 2, cy = r.top + widget.getHeight() / 2;
		// Dragging the rotate handle from 100 px left of the centre to 100 px above it sweeps a
		// quarter turn, which the widget reports as -270 degrees.
		touch(widget.getChildAt(1), MotionEvent.ACTION_DOWN, cx - 100, cy);
		touch(widget.getChildAt(1), MotionEvent.ACTION_MOVE, cx, cy - 100);
		assertEquals(-270f, widget.getRotation(), 0.5f);
		// the bar's sticker selected (it comes to the front) and deleted by its handle
		canvas.getChildAt(0).performClick();
		((ViewGroup) canvas.getChildAt(1)).getChildAt(2).performClick();
		// The click moved the bar sticker to index 1, so the handle click removed it and only the
		// moved sticker is left.
		assertEquals(1, canvas.getChildCount());

		// text, its colour, font, background and alignment
		ed.findViewById(R.id.tab2).performClick();
		// Tab 2 opens the text screen; its result adds the text as the second widget, read below
		// through content(canvas, 1).
		Activity text = next(ed, com.quatetra.avatar.ui.design.DesignEditTextActivity.class);
		((EditText) text.findViewById(R.id.edit_text)).setText("Hello");
		text.findViewById(R.id.ok_btn).performClick();
		reply(text, ed);
		ed.findViewById(R.id.design_color).performClick();
		// ID_COLOR plus an index picks that palette button; entry 10 here, entry 1 for the
		// background below.
		ed.findViewById(DesignActivity.ID_COLOR + 10).performClick();
		ed.findViewById(R.id.design_font).performClick();
		// ID_FONT plus 3 picks the fourth font button.
		View font = ed.findViewById(DesignActivity.ID_FONT + 3);
		font.performClick();
		android.widget.TextView tv = (android.widget.TextView) content(canvas, 1);
		assertEquals("Hello", tv.getText().toString());
		// The text must use the very Typeface object of the chosen font button.
		assertEquals(((android.widget.Button) font).getTypeface(), tv.getTypeface());
		ed.findViewById(R.id.design_background).performClick();
		ed.findViewById(DesignActivity.ID_COLOR + 1).performClick();
		ed.findViewById(R.id.design_style).performClick();
		ed.findViewById(R.id.design_text_left).performClick();

		// effect 3 of the list: invert
		ed.findViewById(R.id.tab3).performClick();
		// Tab 3 opens the effects screen; button index 2 is the third effect.
		Activity effect = next(ed, com.quatetra.avatar.ui.design.DesignEffectActivity.class);
		((ViewGroup) effect.findViewById(R.id.lj_btn_list)).getChildAt(2).performClick();
		effect.findViewById(R.id.ok_btn).performClick();
		reply(effect, ed);

		// mood text as a QR code of the server's page
		ed.findViewById(R.id.tab4).performClick();
		// Tab 4 opens the mood screen, which talks to the server before closing, hence the wait.
		Activity mood = next(ed, com.quatetra.avatar.ui.design.MoodActivity.class);
		((EditText) mood.findViewById(R.id.edit_text)).setText("meet me at noon");
		mood.findViewById(R.id.ok_btn).performClick();
		waitFor(mood::isFinishing);
		reply(mood, ed);

		// Saving runs in the background; the wait ends when the expected success toast appears.
		ed.findViewById(R.id.title_right_btn).performClick();
		waitFor(() -> "已保存到我的作品与SD卡".equals(ShadowToast.getTextOfLatestToast()));
		File dir = ed.getExternalFilesDir("diyimg");
		// Exactly one design file is written under diyimg.
		assertEquals(1, dir.list().length);
		Bitmap saved = Utils.getLocalImage(app, dir.listFiles()[0], false);
		// (200, 40, 40) inverted per channel is (255-200, 255-40, 255-40) = (55, 215, 215), so the
		// picture is inverted at both points.
		assertTrue(near(saved.getPixel(40, 680), 55, 215, 215));
		assertTrue(near(saved.getPixel(360, 410), 55, 215, 215));
		// At these two points the sticker's own centre colour shows, not the inverted picture.
		assertTrue(near(saved.getPixel(160, 160), Color.red(disc), Color.green(disc), Color.blue(disc)));
		assertTrue(near(saved.getPixel(240, 160), Color.red(disc), Color.green(disc), Color.blue(disc)));
		// Samples every second pixel of x < 240, 264 <= y < 348, that is 120 by 42 = 5040 points,
		// and needs more than 50 near (71, 200, 103) to count the text as drawn.
		int green = 0;
		for (int x = 0; x < 240; x += 2)
			for (int y = 264; y < 348; y += 2)
				green += near(saved.getPixel(x, y), 71, 200, 103) ? 1 : 0;
		assertTrue(green > 50);
		// the text's background: palette colour 1 at the text's alpha (200) over the inverted picture
		assertTrue(near(saved.getPixel(700, 300), 141, 200, 108));
		// The QR code is read from the 250 px square whose top-left corner is (470, 470).
		String url = qr(saved, 470, 470, 250);
		assertEquals("meet me at noon", host.server().find("moods", "text", "meet me at noon").get("text").getAsString());
		// The code holds a URL on the API host whose page, fetched below, shows the mood text.
		assertTrue(url, url.startsWith("http://api.avatar.example/"));
		assertTrue(Utils.getUrl(url).contains("meet me at noon"));
		// The share-more screen starts after a delay, so two seconds of looper time are run first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(DesignShareMoreActivity.class.getName(),
				shadowOf(ed).getNextStartedActivity().getComponent().getClassName());
	}

	/** The editor on a picture of one colour, opened from the design tab (0) or the feed's post button (2). */
	DesignActivity editor(int color, int from) {
		// Global.showImg is set to a 300 by 300 one-colour bitmap before the editor starts; the
		// tests then look for this colour in what it produces.
		Bitmap pic = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		pic.eraseColor(color);
		Global.showImg = pic;
		return start(DesignActivity.class, new Intent(app, DesignActivity.class).putExtra("from", from));
	}

	/** The editor as the feed's post button opens it, with one bar sticker on a picture; saved. */
	DesignActivity saveForShow(int color) {
		return save(editor(color, 2));
	}

	DesignActivity save(DesignActivity ed) {
		((ViewGroup) ed.findViewById(R.id.jb_panel_list)).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Clears the last toast, so when a test saves twice the wait cannot match the previous
		// save's toast.
		ShadowToast.reset();
		ed.findViewById(R.id.title_right_btn).performClick();
		waitFor(() -> "已保存到我的作品与SD卡".equals(ShadowToast.getTextOfLatestToast()));
		// Two seconds of looper time let the editor start its follow-up screen, which callers then
		// take with next().
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return ed;
	}

	@Test
	public void designPostedToShowWithWeiboThenSetAsRenrenAvatar() throws Exception {
		// The server's account uid, read so the feed and the network post can be matched to it.
		String weibo = host.server().state.getAsJsonObject("accounts").getAsJsonObject("weibo").get("uid").getAsString();
		// The show uid is that uid with a "w" prefix; the feed is found below by the same value.
		Global.setShowUid(app, "w" + weibo);
		DesignActivity ed = saveForShow(Color.rgb(30, 60, 200));
		Activity share = next(ed, DesignShareActivity.class);
		((EditText) share.findViewById(R.id.share_content)).setText("my new look");
		View toWeibo = share.findViewById(R.id.shareToWeibo);
		toWeibo.performClick();
		// The button is only selected once the account check finishes in the background.
		waitFor(toWeibo::isSelected);
		share.findViewById(R.id.title_btn).performClick();
		// peek leaves the intent queued, so next(share, ...) below can still take it.
		waitFor(() -> shadowOf(share).peekNextStartedActivity() != null);

		JsonObject feed = host.server().find("feeds", "tid", "w" + weibo);
		assertEquals("my new look", feed.getAsJsonObject("file").get("description").getAsString());
		assertEquals("weibo_standin", feed.get("name").getAsString());
		Bitmap posted = Utils.getImage(FeedUtils.getFeedImgUrl(feed.getAsJsonObject("file").get("file_path").getAsString()));
		// The bottom-left corner shows the background colour; the centre holds the sticker, so it
		// must differ.
		assertTrue(near(posted.getPixel(5, posted.getHeight() - 5), 30, 60, 200));
		assertTrue(!near(posted.getPixel(posted.getWidth() / 2, posted.getHeight() / 2), 30, 60, 200));
		// the show feed lists it
		Activity feeds = start(FeedShowActivity.class, new Intent(app, FeedShowActivity.class));
		// The feed list loads in the background; the wait ends once any text view shows the
		// description.
		waitFor(() -> shows(feeds.getWindow().getDecorView(), "my new look"));
		JsonObject post = host.server().find("sns_posts", "network", "weibo");
		assertEquals("my new look", post.get("msg").getAsString());
		assertEquals(weibo, post.get("uid").getAsString());
		// the Weibo token went over HTTPS
		assertTrue(host.opened.stream().anyMatch(u -> u.startsWith("https://open.example/taotao/v1/share_show?")));

		Activity more = next(share, DesignShareMoreActivity.class);
		more.findViewById(R.id.set_renren_avatar_btn).performClick();
		// The server records the avatar first and the success toast follows, so both are waited
		// for.
		waitFor(() -> host.server().state.has("renren_avatars"));
		waitFor(() -> "设置人人头像成功".equals(ShadowToast.getTextOfLatestToast()));
		JsonObject set = host.server().find("renren_avatars", "id", 1);
		// The picture is stored base64-encoded; the decoded bytes are turned back into a bitmap to
		// check its corner.
		byte[] jpeg = java.util.Base64.getDecoder().decode(set.get("picture").getAsString());
		Bitmap avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertTrue(near(avatar.getPixel(5, 5), 30, 60, 200));
	}

	/** The guide's avatar library: the gallery's local tab, and the cell whose tag is tag there. */
	GalleryTabActivity library(DesignGuideActivity guide, Object tag) {
		guide.findViewById(R.id.start).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		GalleryTabActivity tab = next(guide, GalleryTabActivity.class);
		tab.findViewById(R.id.gallery_tab_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The local fragment exists only after the right tab is chosen and the looper has run.
		GridView grid = (GridView) tab.getSupportFragmentManager().findFragmentByTag("local").getView().findViewById(R.id.grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Objects.equals lets a null tag match a cell with no tag, which is how the my-works
			// cell is found.
			if (java.util.Objects.equals(grid.getChildAt(i).getTag(), tag)) {
				grid.performItemClick(grid.getChildAt(i), i, 0);
				return tab;
			}
		}
		// Reached only when no cell in the grid carries the tag.
		throw new AssertionError("no cell " + tag);
	}

	/** What the guide opens after the library's screens have answered, as the editor's background. */
	Bitmap editorBackground(DesignGuideActivity guide, GalleryTabActivity tab) {
		// The tab's result reaches the guide, which then starts the editor; that intent is started
		// here and its canvas background bitmap returned.
		reply(tab, guide);
		DesignActivity ed = start(DesignActivity.class, shadowOf(guide).getNextStartedActivity());
		return ((android.graphics.drawable.BitmapDrawable) ed.findViewById(R.id.image).getBackground()).getBitmap();
	}

	@Test
	public void guideOpensAPictureOfTheAvatarLibrary() throws Exception {
		// theme 4 as its download leaves it: a row in the theme table, its pictures under gallery/0004
		JsonObject t = host.server().find("themes", "theme_id", 4);
		android.content.ContentValues v = new android.content.ContentValues();
		// The server's theme fields are copied as strings and its quantity as the amount column.
		for (String k : new String[] { "theme_id", "theme_name", "thumbnail_img", "package_file" })
			v.put(k, t.get(k).getAsString());
		v.put("amount", t.get("quantity").getAsInt());
		// Opens the app database directly, at version 9, to add the theme row.
		com.quatetra.db.TDBHelper db = new com.quatetra.db.TDBHelper(app, "avatar.sqlite", null, 9);
		db.getWritableDatabase().insert("theme", null, v);
		db.close();
		v.clear();
		v.put("download_id", 1);
		app.getContentResolver().update(DBContentProvider.THEME_CONTENT_URI, v, "theme_id=4", null);
		for (int n = 1; n <= t.get("quantity").getAsInt(); n++) {
			// For n = 5 the name is 0004/0005.jpg; each file's bytes come from StubServer.picture
			// for that name.
			String name = String.format("0004/%04d.jpg", n);
			File f = new File(app.getExternalFilesDir("gallery"), name);
			f.getParentFile().mkdirs();
			java.nio.file.Files.write(f.toPath(), StubServer.picture(name));
		}
		DesignGuideActivity guide = start(DesignGuideActivity.class, new Intent(app, DesignGuideActivity.class));
		GalleryTabActivity tab = library(guide, 4);
		Activity theme = next(tab, GalleryPreviewActivity.class);
		GridView grid = (GridView) theme.findViewById(android.R.id.list);
		// Grid position 4 is the fifth picture of the theme.
		grid.performItemClick(grid.getChildAt(4), 4, 0);
		theme.findViewById(R.id.import_btn).performClick();
		// The preview answers the library tab, whose own result then reaches the guide.
		reply(theme, tab);
		Bitmap bg = editorBackground(guide, tab);
		int want = Utils.getDownloadGallery(app, 40005, false).getPixel(10, 10);
		assertEquals(want, bg.getPixel(10, 10));
		// The neighbouring id gives a different pixel, so the equality above cannot hold for the
		// wrong picture.
		assertTrue(want != Utils.getDownloadGallery(app, 40004, false).getPixel(10, 10));
	}

	@Test
	public void myWorksListsTwoDesignsPicksOneAndDeletesOne() throws Exception {
		saveForShow(Color.rgb(250, 200, 0));
		saveForShow(Color.rgb(0, 160, 90));
		// Drops the intents the two saves queued, so the next() calls below take only the ones
		// started from here.
		shadowOf(app).clearNextStartedActivities();
		DesignGuideActivity guide = start(DesignGuideActivity.class, new Intent(app, DesignGuideActivity.class));
		// A null tag picks the my-works cell.
		GalleryTabActivity tab = library(guide, null);
		Activity works = next(tab, DIYPreviewActivity.class);
		GridView grid = (GridView) works.findViewById(android.R.id.list);
		assertEquals(2, grid.getCount());
		// Taken before deleting, since the grid's items change afterwards.
		File[] files = { (File) grid.getItemAtPosition(0), (File) grid.getItemAtPosition(1) };
		// the first picked, then deleted: no choice is left standing
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// A long press asks to delete; the positive button confirms it.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!files[0].exists() && files[1].exists());
		assertEquals(1, grid.getCount());
		// The picked item was the one deleted, so import stays disabled until another pick.
		assertTrue(!works.findViewById(R.id.import_btn).isEnabled());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		works.findViewById(R.id.import_btn).performClick();
		reply(works, tab);
		Bitmap bg = editorBackground(guide, tab);
		Bitmap kept = Utils.getLocalImage(app, files[1], false);
		// The background matches the kept file's corner colour and one of the two saved colours.
		assertTrue(near(bg.getPixel(5, 5), Color.red(kept.getPixel(5, 5)), Color.green(kept.getPixel(5, 5)), Color.blue(kept.getPixel(5, 5))));
		assertTrue(near(bg.getPixel(5, 5), 250, 200, 0) || near(bg.getPixel(5, 5), 0, 160, 90));
	}

	@Test
	public void emptyTextMoodOrCardIsRefused() {
		DesignActivity ed = editor(Color.GRAY, 0);
		ed.findViewById(R.id.tab2).performClick();
		Activity text = next(ed, com.quatetra.avatar.ui.design.DesignEditTextActivity.class);
		// Empty text: a toast, and the screen stays open.
		text.findViewById(R.id.ok_btn).performClick();
		assertEquals(app.getString(R.string.edit_text_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(!text.isFinishing());
		ed.findViewById(R.id.tab4).performClick();
		Activity mood = next(ed, com.quatetra.avatar.ui.design.MoodActivity.class);
		mood.findViewById(R.id.ok_btn).performClick();
		assertEquals("你还没有填写心情密语~", ShadowToast.getTextOfLatestToast());
		// the name card needs a checked phone first; then an empty card is refused too
		mood.findViewById(R.id.btn2).performClick();
		// Without a checked phone the card button shows panel tab3 and hides the OK button.
		assertEquals(View.VISIBLE, mood.findViewById(R.id.tab3).getVisibility());
		assertEquals(View.INVISIBLE, mood.findViewById(R.id.ok_btn).getVisibility());
		// Once the phone is marked checked, pressing the card button again shows the card form.
		Global.setPhoneValid(app, 1);
		mood.findViewById(R.id.btn2).performClick();
		mood.findViewById(R.id.ok_btn).performClick();
		assertEquals("你还没有填写你的名片信息~", ShadowToast.getTextOfLatestToast());
		assertTrue(!mood.isFinishing());
		// Neither moods nor cards reached the server.
		assertEquals(0, host.server().list("moods").size() + host.server().list("cards").size());
	}

	@Test
	public void nameCardBecomesAQrCodeAndIsReadBack() throws Exception {
		Global.setPhoneValid(app, 1);
		Global.setPhoneNum(app, "13800000009");
		DesignActivity ed = editor(Color.GRAY, 0);
		ed.findViewById(R.id.tab4).performClick();
		Activity mood = next(ed, com.quatetra.avatar.ui.design.MoodActivity.class);
		mood.findViewById(R.id.btn2).performClick();
		((EditText) mood.findViewById(R.id.et_name)).setText("Lin");
		((EditText) mood.findViewById(R.id.et_weixin)).setText("lin_wx");
		// the server failing, the card stays to be sent again
		JsonElement cards = host.server().list("cards");
		// A string in place of the cards list makes the server fail the save; the saved list is
		// put back afterwards.
		host.server().state.addProperty("cards", "unreadable");
		mood.findViewById(R.id.ok_btn).performClick();
		waitFor(() -> "名片保存失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!mood.isFinishing());
		// With the list restored the same OK press succeeds and the screen closes.
		host.server().state.add("cards", cards);
		mood.findViewById(R.id.ok_btn).performClick();
		waitFor(mood::isFinishing);
		reply(mood, ed);
		// the phone and device ids went over HTTPS
		assertTrue(host.opened.stream().anyMatch(u -> u.startsWith("https://api.avatar.example/taotao/v1/avatar_card?imei=")));
		ViewGroup canvas = (ViewGroup) ed.findViewById(R.id.image);
		// The card's QR code is the first widget's content, an ImageView holding a bitmap.
		Bitmap code = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) content(canvas, 0)).getDrawable()).getBitmap();
		// The whole bitmap is scanned; the page at the decoded URL lists the card fields.
		String page = Utils.getUrl(qr(code, 0, 0, code.getWidth()));
		assertTrue(page, page.contains("name: Lin") && page.contains("weixin: lin_wx"));
		// opened again, the card's fields come back from the server
		ed.findViewById(R.id.tab4).performClick();
		Activity again = next(ed, com.quatetra.avatar.ui.design.MoodActivity.class);
		again.findViewById(R.id.btn2).performClick();
		EditText name = (EditText) again.findViewById(R.id.et_name);
		// The fields are filled after a background fetch, hence the wait.
		waitFor(() -> "Lin".equals(name.getText().toString()));
		assertEquals("lin_wx", ((EditText) again.findViewById(R.id.et_weixin)).getText().toString());
	}

	@Test
	public void postingWithoutAShowAccountFailsAndStoresNothing() {
		// No show uid is set, so posting must fail; the feed count taken here shows nothing was
		// added.
		int feeds = host.server().list("feeds").size();
		DesignActivity ed = saveForShow(Color.BLUE);
		Activity share = next(ed, DesignShareActivity.class);
		share.findViewById(R.id.title_btn).performClick();
		waitFor(() -> "分享到拍秀失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(feeds, host.server().list("feeds").size());
		// The failure starts no next screen.
		assertEquals(null, shadowOf(share).peekNextStartedActivity());
	}

	@Test
	public void savedDesignIsHandedToWeChatAndQQ() {
		// from 0 is the design tab; the save still leads to the share-more screen.
		Activity more = next(save(editor(Color.rgb(240, 120, 0), 0)), DesignShareMoreActivity.class);
		more.findViewById(R.id.send_weixin_friend_btn).performClick();
		// With the target package not installed, only a toast shows and nothing starts.
		assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(more).getNextStartedActivity());
		android.content.pm.PackageInfo wx = new android.content.pm.PackageInfo();
		wx.packageName = "com.tencent.mm";
		// Registering a PackageInfo with that package name through the shadow package manager lets
		// the next button start its intent.
		shadowOf(app.getPackageManager()).installPackage(wx);
		more.findViewById(R.id.send_weixin_circle_btn).performClick();
		Intent toWx = shadowOf(more).getNextStartedActivity();
		assertEquals("com.tencent.mm", toWx.getPackage());
		// The circle button sends scene 1.
		assertEquals(1, toWx.getIntExtra("wx_scene", -1));
		more.findViewById(R.id.set_qq_avatar_btn).performClick();
		// This button prepares its picture in the background before starting anything.
		waitFor(() -> shadowOf(more).peekNextStartedActivity() != null);
		Intent toQQ = shadowOf(more).getNextStartedActivity();
		assertEquals("com.tencent.mobileqq", toQQ.getPackage());
		// The picture extra is a Uri string whose path is the file handed over.
		Bitmap sent = Utils.getLocalImage(app, new File(Uri.parse(toQQ.getStringExtra("picture")).getPath()), false);
		assertTrue(near(sent.getPixel(5, 5), 240, 120, 0));
	}
	/** A camera shot becomes the editor's background; my works in view mode open the design tapped full screen. */
	@Test
	public void cameraShotIsEditedAndMyWorksAreViewed() throws Exception {
		// The camera route of fromPhoto.
		DesignActivity ed = fromPhoto(Color.rgb(20, 180, 220), true);
		Bitmap bg = ((android.graphics.drawable.BitmapDrawable) ed.findViewById(R.id.image).getBackground()).getBitmap();
		assertTrue(near(bg.getPixel(5, 5), 20, 180, 220));

		File dir = app.getExternalFilesDir("diyimg");
		// Two works written straight into diyimg, without the editor.
		png(new File(dir, "a.png"), Color.rgb(250, 200, 0), 200, 200);
		png(new File(dir, "b.png"), Color.rgb(0, 160, 90), 200, 200);
		// Opened directly, not from the guide, so my works opens in view mode and hides the import
		// button.
		GalleryTabActivity tab = start(GalleryTabActivity.class, new Intent(app, GalleryTabActivity.class));
		tab.findViewById(R.id.gallery_tab_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView local = (GridView) tab.getSupportFragmentManager().findFragmentByTag("local").getView().findViewById(R.id.grid);
		for (int i = 0; i < local.getChildCount(); i++)
			if (local.getChildAt(i).getTag() == null)
				local.performItemClick(local.getChildAt(i), i, 0);
		Activity works = next(tab, DIYPreviewActivity.class);
		assertEquals(View.GONE, works.findViewById(R.id.import_btn).getVisibility());
		GridView grid = (GridView) works.findViewById(android.R.id.list);
		assertEquals(2, grid.getCount());
		File tapped = (File) grid.getItemAtPosition(1);
		// Tapping position 1 opens the single-picture pager at that picture.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		GalleryPreviewSingleActivity pager = next(works, GalleryPreviewSingleActivity.class);
		// The header counts from 1: position 1 of 2 reads 2 / 2.
		assertEquals("2 / 2", ((android.widget.TextView) pager.findViewById(R.id.header_text)).getText().toString());
		// The pager loads its picture in the background; cachedViews index 1 holds the tapped
		// file's page.
		waitFor(() -> pager.cachedViews.get(1).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		int shown = ((android.graphics.drawable.BitmapDrawable) pager.cachedViews.get(1).getDrawable()).getBitmap().getPixel(5, 5);
		int want = BitmapFactory.decodeFile(tapped.getPath()).getPixel(5, 5);
		assertTrue(near(shown, Color.red(want), Color.green(want), Color.blue(want)));
	}
}
