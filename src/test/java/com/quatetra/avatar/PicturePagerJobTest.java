/*
 * Checks, under Robolectric, that the single-picture full-screen pager saves the picture it shows
 * into the album folder on external storage, sets it as the QQ avatar or a contact's shortcut
 * icon, and shares it to Weibo, WeChat, QQ and Qzone. Each test prepares data through the host
 * stub server and the base class's gallery helpers. It then starts GalleryPreviewSingleActivity
 * with extras for type, count and position, presses buttons and dialog rows, and checks the
 * outgoing intents, broadcasts, server records and toasts. Colours are compared per channel within
 * a margin, because the pictures pass through JPEG encoding.
 */
package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quatetra.avatar.share.SNSShareEditActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the full-screen pager saves the picture shown to the album, sets it and shares it. */
@RunWith(RobolectricTestRunner.class)
public class PicturePagerJobTest extends GalleryJobTestBase {

	/** The pager's share menu, Weibo picked, the text edited and sent. */
	private void shareToWeibo(GalleryPreviewSingleActivity a, String text) {
		a.findViewById(R.id.share).performClick();
		// Row 4 of the share dialog is the Weibo entry; rows 0 to 3 are checked in the last test.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		// The pager starts the edit screen after the click returns, so poll until the start for
		// result is recorded.
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		// Robolectric only records the start, so the edit screen is built by hand from the same
		// intent.
		SNSShareEditActivity e = start(SNSShareEditActivity.class, edit);
		((EditText) e.findViewById(R.id.share_content)).setText(text);
		e.findViewById(R.id.share_btn).performClick();
		// Returning the edit screen's result under the original intent lets the pager match its
		// request and carry out the share.
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, shadowOf(e).getResultIntent());
	}

	@Test
	public void pagerSavesToTheAlbumAndSharesToWeibo() {
		// Quantity 4 makes the catalogue list four pictures, matching the theme_count extra below.
		host.server().find("themes", "theme_id", 7).addProperty("quantity", 4);
		catalogue();
		download(7);
		// pos is zero-based: 2 shows the third picture, so the header reads "3 / 4" and the file
		// is 0003.jpg.
		Intent i = new Intent().putExtra("theme_id", 7).putExtra("theme_count", 4).putExtra("pos", 2)
				.putExtra("downloaded", true).putExtra("type", "theme");
		GalleryPreviewSingleActivity a = start(GalleryPreviewSingleActivity.class, i);
		assertEquals("3 / 4", ((TextView) a.findViewById(R.id.header_text)).getText().toString());

		a.findViewById(R.id.save).performClick();
		// The expected name joins theme id 7 and picture number 0003.
		File saved = new File(Environment.getExternalStorageDirectory(), "头像淘淘/70003.jpg");
		Bitmap shown = Utils.getLocalImage(app, new File(galleryDir(7), "0003.jpg"), false);
		Bitmap kept = Utils.getLocalImage(app, saved, false);
		// Pixel (80, 80) of the gallery file and of the saved copy; the loop checks blue, green
		// and red at shifts 0, 8 and 16, skipping alpha, each within 11 levels. For example, shift
		// 8 takes green as (argb >> 8) & 255.
		int a1 = shown.getPixel(80, 80), a2 = kept.getPixel(80, 80);
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(Math.abs((a1 >> shift & 255) - (a2 >> shift & 255)) < 12);

		shareToWeibo(a, "第三张好看");
		// The upload runs in the background, so wait until the server holds exactly one share.
		waitFor(() -> host.server().list("shares").size() == 1);
		JsonObject share = host.server().list("shares").get(0).getAsJsonObject();
		assertEquals("weibo", share.get("network").getAsString());
		assertEquals("第三张好看", share.get("msg").getAsString());
		// The share carries the remote address of theme 0007's picture 0003, not the local file.
		assertEquals("http://tp.images.example/avatar_theme/package/0007/0003.jpg", share.get("pic_url").getAsString());
		waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
	}
	/** My works in the pager: saved apart from search results, and shared to Weibo as the picture itself. */
	@Test
	public void myWorkIsSavedUnderItsOwnNameAndSharedAsAPicture() {
		// A solid 200x200 colour makes any pixel of the saved picture comparable.
		Bitmap work = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		work.eraseColor(0xff3366cc);
		// The diy pager reads works from the app's external diyimg folder.
		Utils.saveBitmap2file(work, new File(app.getExternalFilesDir("diyimg"), "work1.jpg"));
		GalleryPreviewSingleActivity a = start(GalleryPreviewSingleActivity.class,
				new Intent().putExtra("type", "diy").putExtra("theme_count", 1).putExtra("pos", 0));
		// Saving works on the loaded image, so wait until the first page holds a bitmap drawable.
		waitFor(() -> a.cachedViews.get(0) != null && a.cachedViews.get(0).getDrawable() instanceof BitmapDrawable);
		a.findViewById(R.id.save).performClick();
		// the first search result, saved too, is kept beside it
		GalleryPreviewSingleActivity found = start(GalleryPreviewSingleActivity.class, new Intent().putExtra("type", "search")
				.putExtra("theme_count", 2).putExtra("query", "萌").putExtra("avatar_arr", new String[] {
						"http://img.example/avatar_theme/package/0013/0001.jpg", "http://img.example/avatar_theme/package/0013/0002.jpg" }));
		waitFor(() -> found.cachedViews.get(0) != null && found.cachedViews.get(0).getDrawable() instanceof BitmapDrawable);
		found.findViewById(R.id.save).performClick();
		// Two files in the album folder mean the work and the search result were saved under
		// different names.
		assertEquals(2, new File(Environment.getExternalStorageDirectory(), "头像淘淘").list().length);

		shareToWeibo(a, "我做的 #1 & 更多");
		waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		// A work has no remote address, so it goes to sns_posts with the picture's bytes instead
		// of to shares with a URL.
		JsonObject post = host.server().list("sns_posts").get(0).getAsJsonObject();
		assertEquals("weibo", post.get("network").getAsString());
		assertEquals("我做的 #1 & 更多", post.get("msg").getAsString());
		assertTrue(post.get("pic_bytes").getAsInt() > 0);
		// the Weibo token went over HTTPS
		assertTrue(host.opened.stream().anyMatch(u -> u.startsWith("https://open.example/taotao/v1/share_show?")));
	}

	/** Set as QQ avatar (after the QQ login) and as a contact's shortcut; shared to WeChat moments and friend, QQ and Qzone. */
	@Test
	public void pagerHandsThePictureToQQWeChatAndAContactShortcut() throws Exception {
		host.server().find("themes", "theme_id", 7).addProperty("quantity", 4);
		catalogue();
		download(7);
		GalleryPreviewSingleActivity a = start(GalleryPreviewSingleActivity.class, new Intent().putExtra("theme_id", 7)
				.putExtra("theme_count", 4).putExtra("pos", 1).putExtra("downloaded", true).putExtra("type", "theme"));
		// Reference colour taken at (80, 80) of picture 0002, the one shown at pos 1; assertSame
		// compares it with the middle of each picture handed out.
		int want = Utils.getLocalImage(app, new File(galleryDir(7), "0002.jpg"), false).getPixel(80, 80);
		Intent out;

		// Row 0 of the set dialog is the QQ avatar entry; its intent is started through the
		// application, so the app's queue is read.
		a.findViewById(R.id.set).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		out = shadowOf(app).getNextStartedActivity();
		assertEquals(Tencent.ACTION_SET_AVATAR, out.getAction());
		assertEquals(Tencent.QQ_PACKAGE, out.getPackage());
		assertFalse(Global.qqNotLogin());
		// The picture extra is a URI string, so its path is decoded to get the file handed to QQ.
		assertSame(want, BitmapFactory.decodeFile(Uri.parse(out.getStringExtra("picture")).getPath()));

		long id = host.addContact("王小明", "13800000001");
		a.findViewById(R.id.set).performClick();
		// Row 2 starts a contact pick for result; feeding back the contact's URI makes the pager
		// broadcast a shortcut-install intent, and the last broadcast is the one checked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, id)));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		out = sent.get(sent.size() - 1);
		assertEquals("王小明", out.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), ((Intent) out.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getData());
		assertSame(want, (Bitmap) out.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));

		// Registering a package under WeChat's name makes the WeChat rows find the app installed.
		PackageInfo wx = new PackageInfo();
		wx.packageName = IWXAPI.WX_PACKAGE;
		wx.applicationInfo = new ApplicationInfo();
		shadowOf(app.getPackageManager()).installPackage(wx);
		// Earlier starts are dropped so that each getNextStartedActivity below returns that row's
		// share intent.
		shadowOf(app).clearNextStartedActivities();
		for (int row = 0; row < 4; row++) {
			a.findViewById(R.id.share).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
			// The share intent is posted to the main looper, so it is run before reading.
			shadowOf(Looper.getMainLooper()).idle();
			out = shadowOf(app).getNextStartedActivity();
			if (row < 2) {
				assertEquals(IWXAPI.WX_PACKAGE, out.getPackage());
				// WeChat scene is 1 - row: row 0 (moments) gives 1, row 1 (friend) gives 0.
				assertEquals(1 - row, out.getIntExtra("wx_scene", -1));
				byte[] img = out.getByteArrayExtra("wx_image_data");
				assertSame(want, BitmapFactory.decodeByteArray(img, 0, img.length));
			} else {
				assertEquals(Tencent.ACTION_SHARE, out.getAction());
				assertEquals(Tencent.QQ_PACKAGE, out.getPackage());
				// QQ flag is row - 2: row 2 (QQ) gives 0, row 3 (Qzone) gives 1.
				assertEquals(row - 2, out.getIntExtra("cflag", -1));
				assertSame(want, BitmapFactory.decodeFile(out.getStringExtra("imageLocalUrl")));
				// A QQ reply broadcast with result 0 makes the pager show its success toast.
				app.sendBroadcast(new Intent(Tencent.ACTION_REPLY).putExtra(Tencent.EXTRA_RET, 0));
				waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
				// Clearing the toast keeps the next row's wait from passing on this row's text.
				ShadowToast.reset();
			}
		}
	}

	/** Whether the picture's middle has the colour (but for compression) of want. */
	static void assertSame(int want, Bitmap got) {
		// The middle pixel is used, whatever the size of the decoded picture.
		int g = got.getPixel(got.getWidth() / 2, got.getHeight() / 2);
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(Math.abs((want >> shift & 255) - (g >> shift & 255)) < 12);
	}
}
