package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.google.gson.JsonObject;
import com.quatetra.avatar.feed.FeedCommentActivity;
import com.quatetra.avatar.receiver.AlarmReceiver;
import com.quatetra.avatar.utils.Global;
import com.quatetra.db.TDBHelper;
import com.quatetra.host.Host;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Jobs 33 and 34: the login reminder that MainActivity's alarm brings (AlarmReceiver), and the
 * push receiver (bind upload; comment, theme and new-avatar messages as tab badges in front,
 * notifications behind), with the messages delivered as the Baidu push service's intents.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverJobTest {

	@Rule
	public Host host = new Host();

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	/** The reminder's notification id, as AlarmReceiver posts it. */
	private static final int REMINDER = R.string.home_renren_btn;

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityController<MainActivity> launchMain() throws InterruptedException {
		Global.setGuideShown(ctx);
		Global.setNotFirstLaunch(ctx);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.SPLASH_DELAY));
		return c;
	}

	/** The next activity started of this class (others started meanwhile are passed over), or null. */
	private Intent started(Class<?> cls) {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	/** Fires the alarm MainActivity set, as the alarm manager does; waits for the receiver's task. */
	private void fireAlarm(PendingIntent alarm) throws Exception {
		alarm.send();
		waitFor(() -> shadowOf(nm).getNotification(REMINDER) != null);
	}

	/** The reminder was shown a day ago: its daily gap has passed. */
	private void dayPassed() {
		ctx.getSharedPreferences("UnLoginNoti", 0).edit()
				.putLong("LastTimeMillis", System.currentTimeMillis() - 24 * 3600 * 1000L - 1000).commit();
	}

	@Test
	public void reminderFromMainActivityAlarmOpensLoginPageAtMostOnceADayThreeTimes() throws Exception {
		Global.init(ctx);
		Global.gRenren.login(null, false);
		launchMain();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HOUR * 2, alarm.interval);
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		fireAlarm(alarm.operation);
		Notification n = shadowOf(nm).getNotification(REMINDER);
		assertNotNull(n);
		// Renren is logged in, so the reminder counts Weibo avatars
		assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("微博"));

		// the tap opens the login page in its notice mode, the logged-in network greyed out
		n.contentIntent.send();
		Intent open = started(HomeActivity.class);
		assertTrue(open.getBooleanExtra(HomeActivity.FROM_NOTICE, false));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
		assertFalse(home.isFinishing());
		assertEquals("使用其它平台账号登录\n可以导入更多好友头像", home.home_login_label.getText().toString());
		assertEquals("不再提示", home.home_license.getText().toString());
		assertFalse(home.renren_login_btn.hasOnClickListeners());
		assertTrue(home.weibo_login_btn.hasOnClickListeners());

		// the same day: no second reminder; on each of the next two days one more, then no more
		for (int day = 0; day < 4; day++) {
			nm.cancelAll();
			fireAlarm(alarm.operation);
			assertEquals("day " + day, day == 1 || day == 2, shadowOf(nm).getNotification(REMINDER) != null);
			dayPassed();
		}
		assertEquals(3, ctx.getSharedPreferences("UnLoginNoti", 0).getInt("Times", 0));
	}

	@Test
	public void reminderNotPostedWhenAllLoggedInOrTurnedOff() throws Exception {
		Global.init(ctx);
		Intent fire = new Intent(ctx, AlarmReceiver.class);

		// "不再提示" on the notice-mode login page turns the reminder off
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(ctx, HomeActivity.class).putExtra(HomeActivity.FROM_NOTICE, true)).setup().get();
		home.home_license.performClick();
		assertTrue(home.isFinishing());
		ctx.sendBroadcast(fire);
		waitFor(() -> ctx.getSharedPreferences("UnLoginNoti", 0).getInt("Times", 0) > 0);
		assertNull(shadowOf(nm).getNotification(REMINDER));

		// turned on again, but all three networks logged in
		Global.setOnLoginMoreNoti(ctx);
		long far = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
		Global.gWeiboToken.token.setToken("wb");
		Global.gWeiboToken.token.setExpiresTime(far);
		Global.gTencentToken.token.setToken("qq");
		Global.gTencentToken.token.setExpiresTime(far);
		Global.gRenren.login(null, false);
		assertEquals(3, Global.getLoginCnt());
		dayPassed();
		ctx.sendBroadcast(fire);
		waitFor(() -> ctx.getSharedPreferences("UnLoginNoti", 0).getInt("Times", 0) > 1);
		assertNull(shadowOf(nm).getNotification(REMINDER));

		// About's developer menu asks for its passphrase: a wrong one sends no test reminder
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
		about.get().onContextItemSelected(new RoboMenuItem(0));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("letmein");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> false);
		assertNull(shadowOf(nm).getNotification(REMINDER));

		// the test reminder, as the menu sends it to AlarmReceiver, passes the login and daily checks
		ctx.sendBroadcast(new Intent(ctx, AlarmReceiver.class).putExtra(AlarmReceiver.ALARM_TEST, true));
		waitFor(() -> shadowOf(nm).getNotification(REMINDER) != null);
		assertNotNull(shadowOf(nm).getNotification(REMINDER));
	}

	// ---- push

	/** A phone number as the push sender encodes it for the new-avatar message's "mobile". */
	private static String encode(String phone) {
		int[] order = { 10, 8, 9, 2, 5, 4, 1, 7, 6, 0, 3 };
		char[] p = new char[11];
		for (int i = 0; i < 11; i++)
			p[order[i]] = phone.charAt(i);
		return Base64.encodeToString(new String(p).getBytes(), Base64.NO_WRAP);
	}

	/** Delivers a pass-through message as the push service does. */
	private void push(String title, String text, String custom) throws InterruptedException {
		String msg = "{\"title\":\"" + title + "\",\"description\":\"" + text + "\",\"custom_content\":" + custom + "}";
		ctx.sendBroadcast(new Intent(FrontiaPushMessageReceiver.ACTION_MESSAGE).setPackage(ctx.getPackageName())
				.putExtra(FrontiaPushMessageReceiver.EXTRA_MESSAGE, msg).putExtra(FrontiaPushMessageReceiver.EXTRA_CUSTOM_CONTENT, custom));
		waitFor(() -> true);
	}

	private static String avatarMessage(String... phones) {
		StringBuilder sb = new StringBuilder("{\"t\":3,\"data\":[");
		for (String p : phones)
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"mobile\":\"").append(encode(p))
					.append("\",\"url\":\"http://tp.sns.example/new/").append(p).append(".jpg\"}");
		return sb.append("]}").toString();
	}

	/** A theme in the local catalogue, written as the theme list writes it. */
	private void addTheme(int id) {
		ContentValues v = new ContentValues();
		v.put("theme_id", id);
		v.put("amount", 10);
		TDBHelper db = new TDBHelper(ctx, DBContentProvider.DB_NAME, null, DBContentProvider.DB_VERSION);
		db.getWritableDatabase().insert(DBContentProvider.THEME_TABLE, null, v);
		db.close();
	}

	private boolean badge(MainActivity main, int tab, int red) {
		Button b = (Button) main.findViewById(tab);
		return b.getCompoundDrawables()[1].getConstantState() == ctx.getResources().getDrawable(red).getConstantState();
	}

	@Test
	public void bindUploadsPushIdsAndMessagesInFrontGiveBadges() throws Exception {
		Global.setShowUid(ctx, "w1900000001");
		long bob = host.addContact("Bob", "13912345678");
		// Bob uses the app and has just set a new avatar of his own
		JsonObject user = new JsonObject();
		user.addProperty("id", 77);
		user.addProperty("phone", "13912345678");
		user.addProperty("avatar", "http://tp.sns.example/new/13912345678.jpg");
		host.server().list("users").add(user);
		ActivityController<MainActivity> c = launchMain();
		MainActivity main = c.get();

		// the bind that MainActivity's startWork brings is uploaded with this device's ids
		waitFor(() -> host.server().find("push_users", "imei", Global.IMEI) != null);
		JsonObject u = host.server().find("push_users", "imei", Global.IMEI);
		assertNotNull(u);
		assertEquals(ctx.getSharedPreferences("baidu_push", 0).getString("channel_id", null), u.get("channelid").getAsString());
		assertEquals(ctx.getSharedPreferences("baidu_push", 0).getString("user_id", null), u.get("userid").getAsString());
		assertEquals("w1900000001", u.get("tid").getAsString());

		// the user is on the settings tab when the messages come
		main.findViewById(R.id.tab5).performClick();
		waitFor(() -> true);
		push("头像淘淘", "新评论", "{\"t\":1}");
		assertTrue(badge(main, R.id.tab4, R.drawable.feed_show_tab_normal_with_red));

		// themes: only a newer theme than the newest local one is news
		int local = Global.getLocalMaxThemeId(ctx);
		push("头像淘淘", "", "{\"t\":2,\"max_theme_avatar_id\":" + local + "}");
		assertFalse(badge(main, R.id.tab2, R.drawable.tab3_normal_with_red));
		push("头像淘淘", "", "{\"t\":2,\"max_theme_avatar_id\":" + (local + 2) + "}");
		assertTrue(badge(main, R.id.tab2, R.drawable.tab3_normal_with_red));
		assertTrue(Global.getRefreshOnline(ctx));

		// a contact's new avatar: a message without entries is dropped, then the first entry's contact counts
		push("头像淘淘", "", "{\"t\":3,\"data\":[]}");
		assertFalse(badge(main, R.id.tab1, R.drawable.tab1_normal_with_red));
		push("头像淘淘", "", avatarMessage("13912345678", "13700000000"));
		assertTrue(badge(main, R.id.tab1, R.drawable.tab1_normal_with_red));

		// the contacts tab opens that contact's screen for its new picture, and its badge goes
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		main.findViewById(R.id.tab1).performClick();
		waitFor(() -> true);
		assertFalse(badge(main, R.id.tab1, R.drawable.tab1_normal_with_red));
		Intent open = started(ViewContactActivity.class);
		assertEquals(bob, open.getLongExtra("contact_id", -5));
		assertEquals("13912345678", open.getStringExtra("phone"));
		assertTrue(open.getBooleanExtra("newta", false));
		ViewContactActivity view = Robolectric.buildActivity(ViewContactActivity.class, open).setup().get();
		assertEquals("Bob", ((TextView) view.findViewById(R.id.header_text)).getText().toString());
		File picture = new File(ctx.getExternalFilesDir("avatar"), "z77");
		waitFor(picture::exists);
		assertTrue(picture.length() > 0);
		assertFalse(Global.getRefreshNewAvatar(ctx));

		// the badge receiver goes with the screen: a message after it marks no tab
		c.pause().stop().destroy();
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("push.new_change_avatar"));
		waitFor(() -> true);
		assertFalse(badge(main, R.id.tab1, R.drawable.tab1_normal_with_red));
	}

	/** A time zone where it is now the given hour. */
	private static TimeZone zoneAt(int hour) {
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		return TimeZone.getTimeZone(String.format("GMT%+03d:00", ((hour - utc) % 24 + 36) % 24 - 12));
	}

	private Notification note(int id) {
		return shadowOf(nm).getNotification(id);
	}

	private Intent opens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void messagesBehindBecomeNotificationsAsThePrefsSay() throws Exception {
		Global.init(ctx);
		long ann = host.addContact("Ann", "13800138000");
		addTheme(9);

		// a newer system lists only the app's own tasks, none while no screen of it is open
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		push("头像淘淘", "你有新评论", "{\"t\":1}");
		Notification n = note(1);
		assertEquals(FeedCommentActivity.class.getName(), opens(n).getComponent().getClassName());
		assertTrue(opens(n).getBooleanExtra("from_notice", false));
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		n.contentIntent.send();
		assertNotNull(started(FeedCommentActivity.class));

		push("头像淘淘", "有%d套新主题", "{\"t\":2,\"max_theme_avatar_id\":12}");
		n = note(2);
		assertEquals("有3套新主题", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainActivity.class.getName(), opens(n).getComponent().getClassName());

		push("%s换了新头像", "", avatarMessage("13800138000"));
		n = note(3);
		assertEquals("Ann换了新头像", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(ViewContactActivity.class.getName(), opens(n).getComponent().getClassName());
		assertEquals(ann, opens(n).getLongExtra("contact_id", -5));
		assertEquals("13800138000", opens(n).getStringExtra("phone"));
		// the screen it opens looks the number up first; Back before the answer closes it
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		ActivityController<ViewContactActivity> view = Robolectric.buildActivity(ViewContactActivity.class, opens(n)).setup();
		view.get().findViewById(R.id.back_btn).performClick();
		assertTrue(view.get().isFinishing());
		view.pause().stop().destroy();
		ShadowPausedAsyncTask.reset();

		// a number that is no contact's opens the screen with no contact id
		nm.cancelAll();
		push("%s换了新头像", "", avatarMessage("13311112222"));
		assertEquals(-1, opens(note(3)).getLongExtra("contact_id", -5));
		assertEquals("13311112222", opens(note(3)).getStringExtra("phone"));

		// no sound at night; no vibration when it is off; nothing at all when notices are off
		TimeZone tz = TimeZone.getDefault();
		try {
			TimeZone.setDefault(zoneAt(2));
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("enabel_msg_night_mode", true).commit();
			push("头像淘淘", "你有新评论", "{\"t\":1}");
			assertEquals(Notification.DEFAULT_LIGHTS, note(1).defaults);
			TimeZone.setDefault(zoneAt(12));
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("enable_msg_vibrate", false).commit();
			push("头像淘淘", "你有新评论", "{\"t\":1}");
			assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, note(1).defaults);
		} finally {
			TimeZone.setDefault(tz);
		}
		nm.cancelAll();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("enable_msg_notify", false).commit();
		push("头像淘淘", "你有新评论", "{\"t\":1}");
		assertNull(note(1));
	}
}
