/*
 * Checks the settings screens: the account lines of SettingActivity after login through
 * LoadingActivity, the feedback contact, logout of each network, the refresh import, the gender
 * and show-avatar toggles, restoring and clearing contact photos, the notice switches, and the
 * links to the phone, help, recommended-app and about screens. Screens are opened through
 * SnsJobBase's helpers. Background uploads are observed in the stub server's state, a JsonObject
 * of named maps keyed by id that state() reads. Contact photos go in and out through the
 * Robolectric contacts provider via photo and setPhoto.
 */
package com.quatetra.avatar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quatetra.avatar.notice.NoticeSwitchActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.host.StubServer;

import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 30-32: settings, notice switches, about, recommended apps, help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends SnsJobBase {

	/**
	 * Resolver for the contacts provider used by photo and setPhoto.
	 */
	private final ContentResolver cr = app.getContentResolver();

	private SettingActivity settings() {
		return open(SettingActivity.class, new Intent(app, SettingActivity.class));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns null while the map or entry is absent, so waitFor predicates can poll before the
	 * first upload lands.
	 */
	private JsonObject state(String map, String key) {
		JsonObject m = host.server().state.getAsJsonObject(map);
		return m == null ? null : m.getAsJsonObject(key);
	}

	/** The login button leads through the SDK to the import screen for that network; the line shows the account. */
	private void login(SettingActivity a, int button, int type) throws Exception {
		tap(a, button);
		// A one-element array lets the polling lambda hand the captured start back to this method.
		ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
		assertEquals(LoadingActivity.class.getName(), next[0].intent.getComponent().getClassName());
		// The type extra tells LoadingActivity which network to import: 1 for Weibo, 4 for Renren,
		// 2 for Tencent, as the calls below pass.
		assertEquals(type, next[0].intent.getIntExtra("type", 0));
		// A cancelled result skips the import; the labels checked after it still show the account,
		// so the login itself is kept.
		shadowOf(a).receiveResult(next[0].intent, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void loginFeedbackAndLogoutOfEachNetwork() throws Exception {
		// The controller is kept so the screen can be paused and resumed later to reread the show
		// account.
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup();
		SettingActivity a = c.get();
		assertEquals("新浪微博: 未导入好友头像", text(a, R.id.weibo_label));
		login(a, R.id.weibo_login_btn, 1);
		login(a, R.id.renren_login_btn, 4);
		login(a, R.id.tencent_login_btn, 2);
		assertEquals("新浪微博: weibo_standin", text(a, R.id.weibo_label));
		assertEquals("人人账号: renren_standin", text(a, R.id.renren_label));
		assertEquals("腾讯微博: qq_standin", text(a, R.id.tencent_label));
		assertTrue(shown(a, R.id.weibo_refresh_btn) && shown(a, R.id.renren_logout_btn) && shown(a, R.id.tencent_logout_btn));

		// Feedback writes the logged-in ids into the umeng_feedback contact JSON, one key per
		// network.
		tap(a, R.id.fb_btn);
		JSONObject contact = new JSONObject(app.getSharedPreferences("umeng_feedback", 0).getString("contact", "{}"));
		assertEquals("1900000001", contact.getString("weibo"));
		assertEquals("300000001", contact.getString("renren"));
		assertEquals("qq_standin", contact.getString("qq"));

		// The show account belongs to Weibo: logging out of Weibo ends it too.
		Global.setShowUid(app, "w1900000001");
		// Pausing and resuming makes the screen reread the show uid set just above.
		c.pause().resume();
		assertEquals("帐号: weibo_standin", text(a, R.id.show_account_label));
		tap(a, R.id.weibo_logout_btn);
		tap(a, R.id.renren_logout_btn);
		tap(a, R.id.tencent_logout_btn);
		assertEquals("新浪微博: 未导入好友头像", text(a, R.id.weibo_label));
		assertEquals("人人账号: 未导入好友头像", text(a, R.id.renren_label));
		assertEquals("腾讯微博: 未导入好友头像", text(a, R.id.tencent_label));
		assertEquals("帐号: 未登录拍秀", text(a, R.id.show_account_label));
		assertTrue(Global.weiboNotLogin() && Global.renrenNotLogin() && Global.qqNotLogin());
		// Renren logout also empties the token in the Renren SDK's per-account prefs.
		assertEquals("", app.getSharedPreferences("renren_sdk_config_2_300000001", 0).getString("access_token", ""));
	}

	@Test
	public void refreshRunsTheImport() throws Exception {
		// Only the first contact is expected to get a picture from the Weibo import; the second
		// must stay without one.
		long friend = host.addContact("李娜", "13900000003"), other = host.addContact("Zed", "13900000004");
		SettingActivity a = settings();
		login(a, R.id.weibo_login_btn, 1);
		tap(a, R.id.weibo_refresh_btn);
		ShadowActivity.IntentForResult refresh = shadowOf(a).getNextStartedActivityForResult();
		// Refresh starts LoadingActivity with request code 10002 and the Weibo type.
		assertEquals(10002, refresh.requestCode);
		assertEquals(1, refresh.intent.getIntExtra("type", 0));
		// The started screen is built by hand, and its confirm dialog is accepted to begin the
		// import.
		open(LoadingActivity.class, refresh.intent);
		alertOk();
		// Reading the photo can throw while the import writes it, so errors count as not done yet.
		waitFor(() -> {
			try {
				return photo(friend) != null;
			} catch (Exception e) {
				return false;
			}
		});
		assertNull(photo(other));
	}

	@Test
	public void genderAndShowMyAvatarToggles() throws Exception {
		// Taotao id 10003 is the key under which the server keeps the avatar_shown value.
		Global.setTaotaoId(app, 10003);
		SettingActivity a = settings();
		assertTrue(shown(a, R.id.gender_on_btn));
		tap(a, R.id.gender_on_btn);
		assertFalse(Global.getImportGender(app));
		assertTrue(shown(a, R.id.gender_off_btn) && !shown(a, R.id.gender_on_btn));

		tap(a, R.id.show_my_set_avatar_on_btn);
		assertFalse(Global.getShowMySetAvatar(app));
		assertTrue(shown(a, R.id.show_my_set_avatar_off_btn));
		// Hiding the avatar uploads val 0; showing it again uploads val 1.
		waitFor(() -> state("avatar_shown", "10003") != null && state("avatar_shown", "10003").get("val").getAsInt() == 0);
		tap(a, R.id.show_my_set_avatar_off_btn);
		assertTrue(Global.getShowMySetAvatar(app));
		waitFor(() -> state("avatar_shown", "10003").get("val").getAsInt() == 1);
	}

	private byte[] photo(long contactId) throws Exception {
		InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(cr,
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
		// A contact with no photo gives a null stream, which is returned as null.
		return in == null ? null : in.readAllBytes();
	}

	private void setPhoto(long contactId, byte[] data) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		// The photo is written to the contact's raw contact, as the app's own imports do.
		Utils.savePhotoToContacts(cr, Utils.getRawContactId(cr, uri), data, null);
	}

	private void confirm(SettingActivity a, int button, String done) throws Exception {
		tap(a, button);
		alertOk();
		// Each action sets needRefreshList and shows its own toast; clearing the flag afterwards
		// makes the next confirm wait for its own run.
		waitFor(() -> Global.needRefreshList && done.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		Global.needRefreshList = false;
	}

	@Test
	public void restoreClearThemePhotosAndClearAll() throws Exception {
		long ann = host.addContact("Ann", "13900000001"), bob = host.addContact("Bob", "13900000002");
		byte[] annOwn = StubServer.picture("ann.jpg"), bobOwn = StubServer.picture("bob.jpg"), theme = StubServer.picture("theme.jpg");
		setPhoto(ann, annOwn);
		setPhoto(bob, bobOwn);
		// Both contacts' own photos are stored as originals before Ann's is replaced.
		Utils.storeAllOrigPhotos(app);
		// The key is "0r" followed by Ann's raw contact id, the form passed to setGalleryId.
		String annKey = "0r" + Utils.getRawContactId(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ann));
		// Ann is given a theme picture, as a theme import does.
		Utils.setGalleryId(cr, ann, annKey, 5);
		setPhoto(ann, theme);

		SettingActivity a = settings();
		// Restore puts back both originals, including Ann's under the theme picture.
		confirm(a, R.id.reset_btn, "恢复完毕");
		assertArrayEquals(annOwn, photo(ann));
		assertArrayEquals(bobOwn, photo(bob));

		setPhoto(ann, theme);
		// Clearing theme photos removes only Ann's, which is marked with gallery id 5; Bob's own
		// photo stays.
		confirm(a, R.id.clear_gallery_btn, "清除完毕");
		assertNull(photo(ann));
		assertArrayEquals(bobOwn, photo(bob));

		// Clearing all then removes Bob's photo as well.
		confirm(a, R.id.clear_btn, "清空完毕");
		assertNull(photo(bob));
	}

	@Test
	public void noticeSwitchesSetAndReadBack() throws Exception {
		Global.init(app);
		JsonObject sw = new JsonObject();
		sw.addProperty("sw_theme", 0);
		sw.addProperty("sw_avatar", 1);
		host.server().state.add("notice_switches", new JsonObject());
		// The server holds this device's switches under its IMEI: theme notices off, new-avatar
		// notices on.
		host.server().state.getAsJsonObject("notice_switches").add(Global.IMEI, sw);

		NoticeSwitchActivity n = open(NoticeSwitchActivity.class, new Intent(app, NoticeSwitchActivity.class));
		// The switches load in the background; the theme on-button hiding shows they have arrived.
		waitFor(() -> !shown(n, R.id.avatar_theme_on_btn));
		assertTrue(shown(n, R.id.avatar_theme_off_btn));
		assertTrue(shown(n, R.id.contact_new_avatar_on_btn) && !shown(n, R.id.contact_new_avatar_off_btn));
		// With no show account, the comment-and-like switch is hidden.
		assertFalse(shown(n, R.id.show_comm_like_switch));
		assertFalse(Global.getAvatarThemeNoticeSwitch(app));
		tap(n, R.id.contact_new_avatar_on_btn);
		assertTrue(shown(n, R.id.contact_new_avatar_off_btn));
		// Turning new-avatar notices off uploads sw_avatar 0 under the IMEI.
		waitFor(() -> state("notice_switches", Global.IMEI).get("sw_avatar").getAsInt() == 0);

		// With a show account, its comment and like notices are read and set by its tid.
		Global.setShowUid(app, "r300000001");
		JsonObject show = new JsonObject();
		show.addProperty("sw_show", 0);
		host.server().state.add("show_switches", new JsonObject());
		// Show switches are keyed by the show account's tid instead of the IMEI.
		host.server().state.getAsJsonObject("show_switches").add("r300000001", show);
		NoticeSwitchActivity m = open(NoticeSwitchActivity.class, new Intent(app, NoticeSwitchActivity.class));
		waitFor(() -> !shown(m, R.id.show_comm_like_on_btn));
		assertTrue(shown(m, R.id.show_comm_like_off_btn));
		assertFalse(Global.getShowCommLikeNoticeSwitch(app));
		tap(m, R.id.show_comm_like_off_btn);
		waitFor(() -> state("show_switches", "r300000001").get("sw_show").getAsInt() == 1);
		// The upload stores the device's IMEI beside the switch value.
		assertEquals(Global.IMEI, state("show_switches", "r300000001").get("imei").getAsString());
	}

	@Test
	public void linksAboutRecommendedAndHelp() throws Exception {
		Global.init(app);
		Global.setPhoneNum(app, "13811112222");
		// Opened on its own, as from the share screen's prompt: its links still open.
		SettingActivity a = settings();
		assertEquals("手机号: 13811112222", text(a, R.id.phone_label));
		// The buttons and screens are paired by index; each tap must start the matching screen.
		int[] buttons = { R.id.set_phone_btn, R.id.notice_switch_btn, R.id.help_btn, R.id.rec_btn, R.id.about_btn };
		Class<?>[] screens = { PhoneSetCheckActivity.class, NoticeSwitchActivity.class, HelpActivity.class, RecAppActivity.class, AboutActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			tap(a, buttons[i]);
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}

		AboutActivity about = open(AboutActivity.class, new Intent(app, AboutActivity.class));
		assertEquals("版本：1.0", text(about, R.id.about_app_version));
		// The developer menu asks for its passphrase: a wrong one does nothing.
		about.onContextItemSelected(new RoboMenuItem(2));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("123456");
		alertOk();
		assertEquals("13811112222", Global.getPrefPhone(app));

		RecAppActivity rec = open(RecAppActivity.class, new Intent(app, RecAppActivity.class));
		ListView list = rec.findViewById(android.R.id.list);
		// The recommended list has five entries; item 2 opens its download address with
		// ACTION_VIEW.
		assertEquals(5, list.getAdapter().getCount());
		shadowOf(list).performItemClick(2);
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://pack14303.qiniudn.com/Camera360_4.5.5_Camera360guanfang.apk", view.getDataString());

		HelpActivity help = open(HelpActivity.class, new Intent(app, HelpActivity.class));
		ViewGroup bar = (ViewGroup) help.findViewById(R.id.back_btn).getParent();
		// The title is the second child of the bar that holds the back button.
		assertEquals(app.getString(R.string.help_title), ((TextView) bar.getChildAt(1)).getText().toString());
		tap(help, R.id.back_btn);
		assertTrue(help.isFinishing());
	}
}
