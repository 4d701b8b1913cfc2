/*
 * Checks that Global's preference getters read what differently named setters write, and how
 * Global counts the social networks that are logged in. Each test gets the Robolectric
 * application, on which Global.init is run. The login test fills in the static tokens directly: a
 * Weibo token with a future expiry counts, a QQ token that expires in "0" does not, and Renren's
 * login(null, true) counts too, so the count is 2. The SnsLoginInfo uids carry network prefixes
 * ("w" and "r"), and the count drops back to 0 after the tokens are cleared and Renren logs out.
 */
package com.quatetra.avatar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quatetra.model.SnsLoginInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Global's preference pairs whose getter and setter names differ, and its login state. */
@RunWith(RobolectricTestRunner.class)
public class GlobalTest {

	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		Global.init(ctx);
	}

	@Test
	public void gettersReadWhatTheDifferentlyNamedSettersWrite() {
		Global.setUpGalleryTime(ctx, 1234L);
		assertEquals(1234L, Global.getUpdateGalleryTime(ctx));
		Global.setPhoneNum(ctx, "13800000000");
		assertEquals("13800000000", Global.getPrefPhone(ctx));
		// A fresh application counts as a first launch until setNotFirstLaunch is called.
		assertTrue(Global.checkFirstLaunch(ctx));
		Global.setNotFirstLaunch(ctx);
		assertFalse(Global.checkFirstLaunch(ctx));
		Global.setNotLoginMoreNoti(ctx);
		assertFalse(Global.getLoginMoreNoti(ctx));
		Global.setOnLoginMoreNoti(ctx);
		assertTrue(Global.getLoginMoreNoti(ctx));
		Global.setAvatarTheme(ctx, false);
		Global.setContactNewAvatar(ctx, true);
		Global.setShowCommLike(ctx, false);
		assertFalse(Global.getAvatarThemeNoticeSwitch(ctx));
		assertTrue(Global.getContactNewAvatarNoticeSwitch(ctx));
		assertFalse(Global.getShowCommLikeNoticeSwitch(ctx));
		Global.setThemeIdForUnLock(ctx, 42);
		assertEquals(42, Global.getThemeIdForUnLock(ctx));
	}

	@Test
	public void loginStateFollowsTheNetworksLoggedIn() {
		assertTrue(Global.weiboNotLogin() && Global.qqNotLogin() && Global.renrenNotLogin());
		assertEquals(0, Global.getLoginCnt());

		Global.gWeiboToken.uid = "111";
		Global.gWeiboToken.token.setToken("wt");
		Global.gWeiboToken.token.setExpiresIn("3600");
		Global.gTencentToken.uid = "qname";
		Global.gTencentToken.token.setToken("qt");
		// An expiry of 0 seconds makes the QQ token count as not logged in, so qqUid stays null
		// and only Weibo and Renren are counted.
		Global.gTencentToken.token.setExpiresIn("0"); // expired: not logged in
		Global.gRenren.login(null, true);

		assertTrue(Global.weiboLogin());
		assertTrue(Global.qqNotLogin());
		SnsLoginInfo sli = Global.getSnsLoginInfo();
		assertEquals(2, sli.cnt);
		assertEquals("w111", sli.weiboUid);
		assertEquals("r" + Global.gRenren.getUserId(), sli.renrenUid);
		assertNull(sli.qqUid);

		Global.gWeiboToken.clear(ctx);
		Global.gRenren.logout();
		assertEquals(0, Global.getLoginCnt());
	}
}
