package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 16: a locked theme opens only on the reply its lock waits for, or when the app it names is installed. */
@RunWith(RobolectricTestRunner.class)
public class UnlockJobTest extends PickJobBase {

	private boolean locked(int themeId) {
		return count(DBContentProvider.THEME_CONTENT_URI, "lock_type=100 AND theme_id=" + themeId) == 0;
	}

	/** The gallery's online list, filled from the server. */
	private GalleryTabActivity list;

	/** A locked theme tapped in the online list, and its unlock screen's button. */
	private UnlockThemeActivity unlock(int themeId) {
		ListView l = ((OnlineListGalleryFragment) list.mOnlineF).mList;
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			for (int id : new int[] { R.id.image_list_1, R.id.image_list_2 }) {
				ViewGroup images = (ViewGroup) l.getAdapter().getView(i, null, l).findViewById(id);
				for (int j = 0; j < images.getChildCount(); j++) {
					View v = ((ViewGroup) images.getChildAt(j)).getChildAt(0);
					if (((OnlineListGalleryFragment.ThemeItem) v.getTag()).tid == themeId) {
						v.performClick();
						UnlockThemeActivity a = openNext(UnlockThemeActivity.class);
						tap(a, R.id.invite_share);
						return a;
					}
				}
			}
		throw new AssertionError("theme " + themeId + " not listed");
	}

	/** WeChat's reply to the app's last request, as WeChat sends it to WXEntryActivity. */
	private void weixinReplies(int errCode) {
		start(WXEntryActivity.class, new Intent().putExtra(IWXAPI.EXTRA_COMMAND_TYPE, 2).putExtra(IWXAPI.EXTRA_ERR_CODE, errCode));
	}

	@Test
	public void eachLockWaitsForItsReply() throws Exception {
		// theme 12 waits for the same app under the second install lock
		host.server().find("themes", "theme_id", 12).addProperty("lock_type", 6);
		list = catalogue();
		installApp(IWXAPI.WX_PACKAGE, "WeChat", Color.GREEN);
		installApp(Tencent.QQ_PACKAGE, "QQ", Color.BLUE);

		// theme 14: invite a WeChat friend; locked until WeChat says it was sent
		UnlockThemeActivity a = unlock(14);
		assertEquals(IWXAPI.WX_PACKAGE, nextStarted().getPackage());
		assertTrue(a.isFinishing());
		assertTrue(locked(14));
		weixinReplies(0);
		assertFalse(locked(14));
		assertEquals("头像包解锁成功", ShadowToast.getTextOfLatestToast());

		// theme 4: share to WeChat moments; the share cancelled in WeChat leaves it locked
		unlock(4);
		assertEquals(IWXAPI.WX_PACKAGE, nextStarted().getPackage());
		weixinReplies(-2);
		assertTrue(locked(4));

		// theme 15: invite a QQ friend; locked until QQ answers
		a = unlock(15);
		assertEquals(Tencent.QQ_PACKAGE, nextStarted().getPackage());
		assertTrue(locked(15));
		assertFalse(a.isFinishing());
		app.sendBroadcast(new Intent(Tencent.ACTION_REPLY).putExtra(Tencent.EXTRA_RET, 0));
		waitFor(() -> !locked(15));
		assertTrue(a.isFinishing());

		// theme 5: share to Qzone; signs in to QQ, posts the picture with the message, then opens
		unlock(5);
		waitFor(() -> !locked(5));
		JsonObject share = host.server().list("sns_posts").get(0).getAsJsonObject();
		assertEquals("qq", share.get("network").getAsString());
		assertEquals("太好玩了！QQ微信带字、情侣头像原来是这么制作的啊？！", share.get("msg").getAsString());
		assertFalse(Global.qqNotLogin());

		// theme 6: install an app; the download opens, the theme stays locked until the app is there
		unlock(6);
		assertEquals("http://download.example/app.apk", nextStarted().getDataString());
		assertTrue(locked(6));
		assertEquals("立即安装", ((TextView) unlock(12).findViewById(R.id.invite_share)).getText().toString());
		installApp("com.quatetra.mimi", "Mimi", Color.RED);
		start(GalleryTabActivity.class, new Intent());
		assertFalse(locked(6));
		assertFalse(locked(12));
	}

	@Test
	public void noWeixinNoReplyNoTheme() throws Exception {
		list = catalogue();
		// without WeChat on the phone nothing is sent and the screen stays
		UnlockThemeActivity a = unlock(8);
		assertEquals("邀请1个微信好友安装头像淘淘就能解锁哦", ((TextView) a.findViewById(R.id.tip)).getText().toString());
		assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		assertFalse(a.isFinishing());
		// a reply that no unlock waits for opens nothing
		weixinReplies(0);
		assertTrue(locked(8));
		// opened with no theme named, the screen closes
		assertTrue(start(UnlockThemeActivity.class, new Intent()).isFinishing());
	}
}
