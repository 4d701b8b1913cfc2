package com.quatetra.avatar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.LoadingProgressBar;
import com.quatetra.host.StubServer;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 2 and 3: the first-run login page and the import of friends' avatars after a login. */
public class LoginImportJobTest extends ContactsJobBase {

	byte[] photo(long contactId) throws Exception {
		InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(app.getContentResolver(),
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
		return in == null ? null : in.readAllBytes();
	}

	/** Starts the import the login asked for and lets it run after the upload prompt's OK. */
	ActivityController<LoadingActivity> importAfterLogin(HomeActivity home) {
		ActivityController<LoadingActivity> loading = nextForResult(home, LoadingActivity.class);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> loading.get().findViewById(R.id.done_panel).getVisibility() == View.VISIBLE);
		return loading;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void weiboLoginImportsFriendsAvatarsIntoContacts() throws Exception {
		long zhang = host.addContact("张伟", "13800000001");
		long li = host.addContact("李娜", "13800000002");
		long other = host.addContact("路人甲", "13900000009");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.get().findViewById(R.id.home_btn_weibo).performClick();
		ActivityController<LoadingActivity> loading = importAfterLogin(home.get());
		// the login kept the account's name and picture
		assertEquals("weibo_standin", Global.gWeiboToken.username);
		assertTrue(Utils.getLocalAvatar(app, "w1900000001", false) != null);

		LoadingActivity l = loading.get();
		assertEquals("已为2个联系人设置好友头像", text(l, R.id.done_text));
		// the progress bar, drawn again at 50%, still shows its empty track past the filled part
		LoadingProgressBar bar = (LoadingProgressBar) l.findViewById(R.id.loading_bar);
		bar.measure(View.MeasureSpec.makeMeasureSpec(432, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(22, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 432, 22);
		bar.draw(new Canvas(Bitmap.createBitmap(432, 22, Bitmap.Config.ARGB_8888)));
		bar.setData(50);
		Bitmap drawn = Bitmap.createBitmap(432, 22, Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(drawn));
		assertTrue(Color.alpha(drawn.getPixel(400, 11)) > 0);
		GridView grid = (GridView) l.findViewById(R.id.loading_grid);
		assertEquals(2, grid.getAdapter().getCount());
		assertArrayEquals(StubServer.picture("tp.sns.example/weibo/1900000101.jpg"), photo(zhang));
		assertArrayEquals(StubServer.picture("tp.sns.example/weibo/1900000102.jpg"), photo(li));
		assertNull(photo(other));

		// ask the friends to import too, then back to the login page, which opens the tabs
		l.findViewById(R.id.cb_share).performClick();
		l.findViewById(R.id.done_btn).performClick();
		until(() -> host.server().list("share_imports").size() == 1);
		JsonObject share = host.server().list("share_imports").get(0).getAsJsonObject();
		assertEquals("[\"1900000101\",\"1900000102\"]", share.get("uids").toString());
		assertEquals("2", share.get("amount").getAsString());
		assertTrue(l.isFinishing());
		giveResult(home.get(), l);
		assertTrue(home.get().isFinishing());
		next(MainActivity.class);
	}

	@Test
	public void loginPageAndImportRules() throws Exception {
		// no contacts: the import says so (the page's harmless mistake)
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.get().findViewById(R.id.home_btn_renren).performClick();
		LoadingActivity l = importAfterLogin(home.get()).get();
		assertEquals("未找到联系人，设置不了头像哦", text(l, R.id.done_text));
		assertEquals(View.GONE, l.findViewById(R.id.cb_share).getVisibility());

		// cancelling the upload prompt uploads nothing
		host.addContact("张伟", "13800000001");
		Intent qq = new Intent(app, LoadingActivity.class).putExtra("type", 2);
		ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class, qq).setup();
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		pass(0);
		assertTrue(c.get().isFinishing());
		assertEquals(0, host.server().list("matches").size());

		// no type: a wrong entry
		c = Robolectric.buildActivity(LoadingActivity.class).setup();
		assertEquals("错误的入口", toast());
		assertTrue(c.get().isFinishing());

		// from the reminder: a network already logged in is greyed and does nothing; QQ logs in
		Intent notice = new Intent(app, HomeActivity.class).putExtra(HomeActivity.FROM_NOTICE, true);
		home = Robolectric.buildActivity(HomeActivity.class, notice).setup();
		assertEquals("不再提示", text(home.get(), R.id.home_license));
		home.get().findViewById(R.id.home_btn_renren).performClick();
		pass(0);
		assertNull(nextRequest(home.get()));
		home.get().findViewById(R.id.home_btn_qq).performClick();
		l = importAfterLogin(home.get()).get();
		assertEquals("qq_standin", Global.gTencentToken.username);
		assertEquals("已为1个联系人设置好友头像", text(l, R.id.done_text));
		// "no more reminders" closes the page
		home.get().findViewById(R.id.home_license).performClick();
		assertFalse(Global.getLoginMoreNoti(app));
		assertTrue(home.get().isFinishing());
	}
}
