package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.wxapi.WXEntryActivity;
import com.quatetra.db.TDBHelper;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 16: a locked theme opens only on the reply its lock waits for, or when the app it names is installed. */
@RunWith(RobolectricTestRunner.class)
public class UnlockJobTest extends PickJobBase {

	/** The server's themes in the theme table, as the online list's refresh leaves them. */
	@Before
	public void themes() {
		SQLiteDatabase db = new TDBHelper(app, "avatar.sqlite", null, 9).getWritableDatabase();
		for (JsonElement e : host.server().list("themes")) {
			JsonObject t = e.getAsJsonObject();
			ContentValues v = new ContentValues();
			for (String k : new String[] { "theme_id", "theme_name", "author", "thumbnail_img", "detail_img", "package_file", "size", "lock_type", "is_new" })
				v.put(k, t.get(k).getAsString());
			v.put("amount", t.get("quantity").getAsInt());
			db.insert("theme", null, v);
		}
		db.close();
	}

	private int lock(int themeId) {
		Cursor c = app.getContentResolver().query(DBContentProvider.THEME_CONTENT_URI, new String[] { "lock_type" }, "theme_id=?",
				new String[] { String.valueOf(themeId) }, null);
		c.moveToFirst();
		int l = c.getInt(0);
		c.close();
		return l;
	}

	/** The unlock screen as the online list opens it for a locked theme, its button tapped. */
	private UnlockThemeActivity unlock(int themeId) {
		JsonObject t = host.server().find("themes", "theme_id", themeId);
		UnlockThemeActivity a = open(UnlockThemeActivity.class, new Intent().putExtra("theme_id", themeId)
				.putExtra("lock_type", lock(themeId)).putExtra("thu_img_url", t.get("thumbnail_img").getAsString()));
		tap(a, R.id.invite_share);
		return a;
	}

	/** WeChat's reply to the app's last request, as WeChat sends it to WXEntryActivity. */
	private void weixinReplies(int errCode) {
		open(WXEntryActivity.class, new Intent().putExtra(IWXAPI.EXTRA_COMMAND_TYPE, 2).putExtra(IWXAPI.EXTRA_ERR_CODE, errCode));
	}

	@Test
	public void eachLockWaitsForItsReply() throws Exception {
		installApp(IWXAPI.WX_PACKAGE, "WeChat", Color.GREEN);
		installApp(Tencent.QQ_PACKAGE, "QQ", Color.BLUE);

		// theme 2: invite a WeChat friend; locked until WeChat says it was sent
		UnlockThemeActivity a = unlock(2);
		Intent wx = nextStarted();
		assertEquals(IWXAPI.WX_PACKAGE, wx.getPackage());
		assertTrue(a.isFinishing());
		assertEquals(1, lock(2));
		weixinReplies(0);
		assertEquals(100, lock(2));
		assertEquals("头像包解锁成功", ShadowToast.getTextOfLatestToast());

		// theme 4: share to WeChat moments; the share cancelled in WeChat leaves it locked
		unlock(4);
		assertEquals(IWXAPI.WX_PACKAGE, nextStarted().getPackage());
		weixinReplies(-2);
		assertEquals(3, lock(4));

		// theme 3: invite a QQ friend; locked until QQ answers
		a = unlock(3);
		Intent qq = nextStarted();
		assertEquals(Tencent.QQ_PACKAGE, qq.getPackage());
		assertEquals(Tencent.ACTION_SHARE, qq.getAction());
		assertEquals(2, lock(3));
		assertFalse(a.isFinishing());
		app.sendBroadcast(new Intent(Tencent.ACTION_REPLY).putExtra(Tencent.EXTRA_RET, 0));
		waitFor(() -> lock(3) == 100);
		assertTrue(a.isFinishing());

		// theme 5: share to Qzone; signs in to QQ, posts the picture with the message, then opens
		unlock(5);
		waitFor(() -> lock(5) == 100);
		JsonObject share = host.server().list("qzone_shares").get(0).getAsJsonObject();
		assertEquals("太好玩了！QQ微信带字、情侣头像原来是这么制作的啊？！", share.get("msg").getAsString());
		assertTrue(share.get("picture_bytes").getAsInt() > 0);
		assertFalse(Global.qqNotLogin());

		// theme 6: install an app; the download opens, the theme stays locked until the app is there
		unlock(6);
		assertEquals("http://download.example/app.apk", nextStarted().getDataString());
		open(GalleryTabActivity.class, new Intent());
		assertEquals(5, lock(6));
		installApp("com.quatetra.mimi", "Mimi", Color.RED);
		open(GalleryTabActivity.class, new Intent());
		assertEquals(100, lock(6));
	}

	@Test
	public void noWeixinNoReplyNoTheme() throws Exception {
		// without WeChat on the phone nothing is sent and the screen stays
		UnlockThemeActivity a = unlock(8);
		assertEquals("邀请1个微信好友安装头像淘淘就能解锁哦", ((TextView) a.findViewById(R.id.tip)).getText().toString());
		assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		assertFalse(a.isFinishing());
		// a reply that no unlock waits for opens nothing
		weixinReplies(0);
		assertEquals(1, lock(8));
		// opened with no theme named, the screen closes
		assertTrue(open(UnlockThemeActivity.class, new Intent()).isFinishing());
	}
}
