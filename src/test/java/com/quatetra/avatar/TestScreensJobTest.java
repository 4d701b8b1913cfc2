/*
 * Exercises TestActivity's share to WeChat moments and the older edit, feed and entry-point
 * screens, with native graphics mode so bitmaps decode with real pixels. Activities are built one
 * at a time with Robolectric, and results travel between them by hand through receiveResult.
 * Background loads are waited for with settle(), which idles the main looper between short sleeps,
 * and server behaviour is changed per test through host.server().route.
 */
package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.quatetra.avatar.ui.unuse.AvatarFeedActivity;
import com.quatetra.avatar.ui.unuse.EditAvatarActivity;
import com.quatetra.avatar.ui.unuse.EditAvatarTextActivity;
import com.quatetra.avatar.ui.unuse.Main;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.host.Host;
import com.quatetra.host.StubServer;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 36 and 37: TestActivity's screenshot shared to WeChat moments, and the screens kept in
 * ui/unuse (EditAvatarActivity with its text and pick screens, AvatarFeedActivity, Main).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestScreensJobTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets a fresh Host.
	 */
	@Rule
	public Host host = new Host();

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Runs ten idle-and-sleep rounds, about 200 ms in all; callers loop it when they need to wait
	 * longer.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void testScreenSharesItsViewToWeChatMoments() throws Exception {
		TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
		View shot = a.findViewById(R.id.root_view);
		View button = a.findViewById(R.id.title_btn_1);

		// without WeChat on the phone nothing is handed on
		button.performClick();
		// Without the WeChat package installed, the button starts nothing.
		assertNull(nextStarted());

		PackageInfo wx = new PackageInfo();
		wx.packageName = IWXAPI.WX_PACKAGE;
		// Registering the package name alone is enough here for the send to go out.
		shadowOf(ctx.getPackageManager()).installPackage(wx);
		button.performClick();
		Intent send = nextStarted();
		assertEquals(IWXAPI.WX_PACKAGE, send.getPackage());
		assertEquals(IWXAPI.ACTION_SEND, send.getAction());
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, send.getIntExtra("wx_scene", -1));
		byte[] data = send.getByteArrayExtra("wx_image_data");
		Bitmap sent = BitmapFactory.decodeByteArray(data, 0, data.length);
		// The sent picture has the root view's exact width and height, so it captures the whole
		// screen.
		assertEquals(shot.getWidth(), sent.getWidth());
		assertEquals(shot.getHeight(), sent.getHeight());
		byte[] thumb = send.getByteArrayExtra("wx_thumb_data");
		// The thumbnail is 100 pixels wide.
		assertEquals(100, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
		// the screenshot is kept in the album too
		assertEquals(shot.getWidth(), BitmapFactory.decodeFile(Utils.getTaoaoAlbumFile("all_all.jpg").getPath()).getWidth());
	}

	@Test
	public void unusedScreensOpen() throws Exception {
		ActivityController<EditAvatarActivity> c = Robolectric.buildActivity(EditAvatarActivity.class).setup();
		EditAvatarActivity edit = c.get();
		ImageView avatar = (ImageView) edit.findViewById(R.id.avatar_image);
		// Waits up to 200 settle rounds, about 40 seconds, for the avatar to become a
		// BitmapDrawable.
		for (int i = 0; i < 200 && !(avatar.getDrawable() instanceof BitmapDrawable); i++)
			settle();
		// the picture from the theme host, as the server made it
		Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		byte[] served = StubServer.picture("tp.company.example/avatar_theme/thumbnail_img/0003.jpg");
		Bitmap expected = BitmapFactory.decodeByteArray(served, 0, served.length);
		assertEquals(expected.getWidth(), shown.getWidth());
		// Width and the pixel at (80, 80) are compared against the served picture, decoded the
		// same way.
		assertEquals(expected.getPixel(80, 80), shown.getPixel(80, 80));

		// the text button: text and colour chosen on the text screen; Back changes nothing
		Button btn = (Button) edit.findViewById(R.id.edit_text_btn);
		// Records the text before the round trip, to check that Back leaves it unchanged.
		String before = btn.getText().toString();
		btn.performClick();
		Intent ask = nextStarted();
		assertEquals(EditAvatarTextActivity.class.getName(), ask.getComponent().getClassName());
		EditAvatarTextActivity text = Robolectric.buildActivity(EditAvatarTextActivity.class, ask).setup().get();
		text.findViewById(R.id.back_btn).performClick();
		// The result from Back is delivered by hand, and the button keeps its earlier text.
		shadowOf(edit).receiveResult(ask, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());
		assertEquals(before, btn.getText().toString());

		// A second text screen is built from the same request intent, this time to confirm a
		// choice.
		text = Robolectric.buildActivity(EditAvatarTextActivity.class, ask).setup().get();
		((EditText) text.findViewById(R.id.edit_text)).setText("生日快乐");
		text.findViewById(R.id.color_btn_3).performClick();
		text.findViewById(R.id.ok_btn).performClick();
		assertTrue(text.isFinishing());
		shadowOf(edit).receiveResult(ask, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());
		assertEquals("生日快乐", btn.getText().toString());
		assertEquals(ctx.getResources().getColor(R.color.text_color_3), btn.getCurrentTextColor());

		// the avatar opens the picker; a picked picture comes back
		avatar.performClick();
		Intent pick = nextStarted();
		assertEquals(EditAvatarPickActiviy.class.getName(), pick.getComponent().getClassName());
		EditAvatarPickActiviy picker = Robolectric.buildActivity(EditAvatarPickActiviy.class, pick).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.grid);
		settle();
		// The third grid cell is clicked after settle, because the grid needs its children laid
		// out before getChildAt can return them.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(edit).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// After a pick, the toast reads avatar_image.
		assertEquals("avatar_image", ShadowToast.getTextOfLatestToast());

		// the picture failing to come, nothing is saved, and no success is told
		host.server().route("GET", "tp\\.company\\.example", "/avatar_theme/thumbnail_img/0003\\.jpg", r -> null);
		ShadowToast.reset();
		String thumb = "http://tp.company.example/avatar_theme/thumbnail_img/0003.jpg";
		// Counts how often the thumbnail URL has been opened so far, so the loop waits until the
		// new screen asks for it again instead of waiting a fixed time.
		int asked = Collections.frequency(host.opened, thumb);
		Robolectric.buildActivity(EditAvatarActivity.class).setup();
		for (int i = 0; i < 50 && Collections.frequency(host.opened, thumb) == asked; i++)
			settle();
		// One more settle lets the failed load finish before checking that no toast appeared.
		settle();
		assertNull(ShadowToast.getTextOfLatestToast());

		// the feed screen opens with its empty list
		AvatarFeedActivity feed = Robolectric.buildActivity(AvatarFeedActivity.class).setup().get();
		assertFalse(feed.isFinishing());
		// An empty feed leaves the list's adapter with a count of exactly 1.
		assertEquals(0, ((ListView) feed.findViewById(android.R.id.list)).getAdapter().getCount() - 1);

		// System.out is swapped for a buffer while Main.main runs and is restored in finally, so
		// console output comes back even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true));
			Main.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// trim drops the trailing line ending before the comparison.
		assertEquals("A", printed.toString().trim());
	}
}
