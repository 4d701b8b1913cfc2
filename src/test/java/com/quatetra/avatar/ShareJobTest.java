/*
 * Drives ShareActivity and the gallery's set-avatar dialog with Robolectric against the host's
 * stub server, and checks what each social network receives. Logins are written the way the app
 * stores them, using the helpers from SnsJobBase. Each test opens the screen with an intent from
 * share(type), taps the share button and waits for the screen to finish. Server posts are read
 * back from the shares list and picked per network by post(). WeChat is checked through the next
 * started intent instead.
 */
package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.quatetra.avatar.share.ShareActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.db.TDBHelper;
import com.quatetra.host.StubServer;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 28 and 29: the share screen, the share text edit and the Renren avatar. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest extends SnsJobBase {

	/**
	 * Every test here passes id -1 plus a type: 4 for a theme (with gallery_id), 3 for a direct
	 * picture share and 0 for the contact avatar.
	 */
	private Intent share(int type) {
		return new Intent(app, ShareActivity.class).putExtra("id", -1).putExtra("type", type);
	}

	/**
	 * Returns the first post whose network field matches, or null when there is none; callers
	 * dereference the result straight away, so a missing post fails the test.
	 */
	private JsonObject post(String network) {
		for (int i = 0; i < posts().size(); i++)
			if (posts().get(i).getAsJsonObject().get("network").getAsString().equals(network))
				return posts().get(i).getAsJsonObject();
		return null;
	}

	/**
	 * Registers a package under the WeChat package name with Robolectric's package manager, giving
	 * its applicationInfo the same package name, so the app finds WeChat installed.
	 */
	private void installWeixin() {
		PackageInfo wx = new PackageInfo();
		wx.packageName = IWXAPI.WX_PACKAGE;
		wx.applicationInfo = new ApplicationInfo();
		wx.applicationInfo.packageName = IWXAPI.WX_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(wx);
	}

	@Test
	public void themeSharedToWeiboQqAndWeChat() throws Exception {
		loginWeibo();
		loginQQ();
		installWeixin();
		// The share texts live in the stub server's state, so changing them here changes what the
		// screen fetches; the expected content below is share_text_1, then the built-in theme's
		// name, then share_text_2.
		JsonObject texts = host.server().state.getAsJsonObject("share_texts").getAsJsonObject("ThemeAvatarShare");
		texts.addProperty("share_text_1", "全家换上了");
		texts.addProperty("share_text_2", "，好看吗");

		// As ImportGalleryActivity opens it after a theme is set (built-in theme 1).
		ShareActivity a = open(ShareActivity.class, share(4).putExtra("gallery_id", 1).putExtra("wx_type", 5));
		EditText content = a.findViewById(R.id.share_content);
		// The text arrives asynchronously, so the test polls for it rather than asserting at once.
		waitFor(() -> content.getText().toString().equals("全家换上了萌宠系列，好看吗"));
		// With Weibo and QQ logged in and Renren not, the first two boxes start ticked and
		// Renren's does not.
		assertTrue(a.findViewById(R.id.cb_weibo).isSelected());
		assertTrue(a.findViewById(R.id.cb_qq).isSelected());
		assertFalse(a.findViewById(R.id.cb_renren).isSelected());
		// With the package installed, the WeChat row is visible.
		assertTrue(shown(a, R.id.wx));
		tap(a, R.id.share_btn);
		waitFor(a::isFinishing);

		// Two server posts for two ticked networks; the WeChat share leaves as an intent, not as a
		// post.
		assertEquals(2, posts().size());
		for (String n : new String[] { "weibo", "qqweibo" }) {
			JsonObject p = post(n);
			assertEquals("全家换上了萌宠系列，好看吗", p.get("msg").getAsString());
			// Both networks get the theme's preview image URL as the picture.
			assertEquals("http://tp.share.example/avatar_theme/preview_img/0001.jpg", p.get("pic_url").getAsString());
		}
		assertEquals("qq_standin", post("qqweibo").get("uid").getAsString());
		// The WeChat hand-off is the next activity started, and it is addressed to the WeChat
		// package.
		Intent toWx = nextStarted();
		assertEquals(IWXAPI.WX_PACKAGE, toWx.getPackage());
		assertEquals("已处理", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weChatSharesFetchTheirPicturesOffTheMainThread() throws Exception {
		installWeixin();
		// a picture to WeChat moments, sent as the screen opens: the picture and its thumbnail
		host.onMainThread.clear();
		// host.onMainThread was cleared just before, so the empty-list check further down covers
		// only the screens opened in this test.
		ShareActivity m = open(ShareActivity.class, share(3).putExtra("wx_type", 1).putExtra("link", "http://www.share.example/app")
				.putExtra("pic_url", "http://img.example/avatar_theme/detail_img/0013.jpg"));
		waitFor(m::isFinishing);
		Intent toWx = nextStarted();
		// The wx_type of 1 given in the intent comes back as wx_scene 1.
		assertEquals(1, toWx.getIntExtra("wx_scene", -1));
		// Both byte arrays are present, so the picture URL was fetched and a thumbnail was made
		// from it.
		assertNotNull(toWx.getByteArrayExtra("wx_image_data"));
		assertNotNull(toWx.getByteArrayExtra("wx_thumb_data"));

		// a downloaded theme: its thumbnail shows on the share screen
		ContentValues theme = new ContentValues();
		// The theme row is written straight into the database, and the helper is closed before the
		// screen opens, so theme 13 looks downloaded; the screen then loads its thumbnail URL.
		theme.put("theme_id", 13);
		theme.put("download_id", 1);
		theme.put("amount", 8);
		theme.put("theme_name", "萌宠派对");
		theme.put("thumbnail_img", "http://img.example/avatar_theme/thumbnail_img/0013.jpg");
		theme.put("detail_img", "http://img.example/avatar_theme/detail_img/0013.jpg");
		TDBHelper db = new TDBHelper(app, DBContentProvider.DB_NAME, null, DBContentProvider.DB_VERSION);
		db.getWritableDatabase().insert(DBContentProvider.THEME_TABLE, null, theme);
		db.close();
		ShareActivity t = open(ShareActivity.class, share(4).putExtra("gallery_id", 13).putExtra("wx_type", 5));
		waitFor(() -> ((BitmapDrawable) ((ImageView) t.findViewById(R.id.avatar)).getDrawable()).getBitmap() != null);
		// Neither the moments picture, its thumbnail nor the theme thumbnail was fetched on the
		// main thread.
		assertEquals(List.of(), host.onMainThread);

		// a theme not on the phone has no thumbnail: WeChat gets its link without one
		ShareActivity none = open(ShareActivity.class, share(4).putExtra("gallery_id", 99).putExtra("wx_type", 5));
		// Theme 99 has no database row, yet tapping share still hands the link off to WeChat.
		tap(none, R.id.share_btn);
		waitFor(none::isFinishing);
		assertEquals(IWXAPI.WX_PACKAGE, nextStarted().getPackage());
	}

	@Test
	public void contactAvatarSharedToRenren() throws Exception {
		// A Renren login, user id 10002 and a stored myavatar file give the type 0 screen a
		// contact avatar to share.
		loginRenren();
		Global.setTaotaoId(app, 10002);
		Utils.storeFile(app, StubServer.picture("me.png"), "myavatar");

		ShareActivity a = open(ShareActivity.class, share(0));
		EditText content = a.findViewById(R.id.share_content);
		// Type 0 starts with the app's default share string, not with texts from the server.
		assertEquals(app.getString(R.string.share_default_content), content.getText().toString());
		assertTrue(a.findViewById(R.id.cb_renren).isSelected());
		assertFalse(a.findViewById(R.id.cb_weibo).isSelected());
		// The edited text replaces the default, and this text is what gets posted.
		content.setText("我的新头像，来看看");
		tap(a, R.id.share_btn);
		waitFor(a::isFinishing);

		assertEquals(1, posts().size());
		JsonObject p = post("renren");
		assertEquals("我的新头像，来看看", p.get("msg").getAsString());
		// The uid comes from the Renren login made above.
		assertEquals("300000001", p.get("uid").getAsString());
		// The posted pic_url must equal the avatar the server records for user 10002.
		assertEquals(host.server().find("users", "id", 10002).get("avatar"), p.get("pic_url"));
	}

	@Test
	public void shareRulesAndErrors() throws Exception {
		// Nothing ticked: the app's warning, nothing posted.
		ShareActivity a = open(ShareActivity.class, share(0));
		// No login exists yet, so no box is ticked and the tap only raises the warning dialog.
		tap(a, R.id.share_btn);
		assertEquals(app.getString(R.string.share_no_target), alertMessage());
		// A network not logged in to: the prompt leads to the settings.
		tap(a, R.id.weibo);
		assertFalse(a.findViewById(R.id.cb_weibo).isSelected());
		assertEquals(app.getString(R.string.share_not_login), alertMessage());
		alertOk();
		// Accepting the prompt starts SettingActivity.
		assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());

		// A token the network no longer takes: the failure shows and the screen stays.
		loginWeibo();
		// Only the server's copy of the token changes; the app still sends the old one, so the
		// server refuses the share.
		host.server().state.getAsJsonObject("accounts").getAsJsonObject("weibo").addProperty("token", "revoked");
		// A fresh screen is opened so that it reads the new Weibo login and starts with Weibo
		// ticked.
		a = open(ShareActivity.class, share(0));
		tap(a, R.id.share_btn);
		waitFor(() -> app.getString(R.string.share_failed).equals(alertMessage()));
		// On failure the screen stays open and nothing reaches the shares list.
		assertFalse(a.isFinishing());
		assertEquals(0, posts().size());
	}

	@Test
	public void pictureSetAsRenrenAvatar() throws Exception {
		GalleryPreviewSingleActivity a = open(GalleryPreviewSingleActivity.class,
				new Intent(app, GalleryPreviewSingleActivity.class).putExtra("type", "theme")
						.putExtra("theme_id", 15).putExtra("theme_count", 8));
		// The first cached page must show a real bitmap before setting, because that bitmap is
		// what the upload is compared with below.
		waitFor(() -> ((ImageView) a.cachedViews.get(0)).getDrawable() instanceof BitmapDrawable);
		tap(a, R.id.set);
		// The fourth item of the set dialog sends the picture to Renren, as the renren_avatars
		// list then shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// Not logged in to Renren: the login comes first, then the picture goes up.
		waitFor(() -> host.server().list("renren_avatars").size() > 0);
		waitFor(() -> "设置人人头像成功".equals(ShadowToast.getTextOfLatestToast()));

		JsonObject set = host.server().list("renren_avatars").get(0).getAsJsonObject();
		assertEquals("300000001", set.get("uid").getAsString());
		// The picture reaches the server as Base64 and decodes back into a bitmap.
		byte[] sent = Base64.getDecoder().decode(set.get("picture").getAsString());
		Bitmap got = BitmapFactory.decodeByteArray(sent, 0, sent.length);
		Bitmap want = ((BitmapDrawable) ((ImageView) a.cachedViews.get(0)).getDrawable()).getBitmap();
		assertNotNull(got);
		// Only the centre pixel is compared, channel by channel, and each channel must differ by
		// less than 8: shift 0 reads blue, 8 green and 16 red, while alpha is not compared. For
		// example, 0xFF8040C0 against 0xFF8342BC differs by 4, 2 and 3, so it passes.
		int g = got.getPixel(got.getWidth() / 2, got.getHeight() / 2), w = want.getPixel(want.getWidth() / 2, want.getHeight() / 2);
		for (int shift = 0; shift <= 16; shift += 8)
			assertTrue(Math.abs(((g >> shift) & 255) - ((w >> shift) & 255)) < 8);
	}
}
