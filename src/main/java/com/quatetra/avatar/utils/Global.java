/*
 * Holds process-wide state in static fields: the application context, a device id, the social
 * network logins, image loader options, and bitmaps and flags that screens set for one another.
 * init must run first, because the login checks, the file helpers and getBoolPref all read what it
 * sets. Settings are kept in the private preference file named by PREFS, each with a getter and a
 * setter that commits at once; only getBoolPref reads the default preferences. The WeChat helpers
 * wrap an image or web page object in a media message and send it through the shared API instance.
 */
package com.quatetra.avatar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quatetra.avatar.DBContentProvider;
import com.quatetra.constant.SNSType;
import com.quatetra.model.SnsLoginInfo;
import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.tencent.mm.sdk.openapi.IMediaObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The app's shared state (logins, images handed between screens, flags) and its preferences.
 */
public class Global {
	private static final String TAG = "Global";
	private static final String PREFS = "global";

	/**
	 * init sets this to the application context. Because it starts null, the first init always
	 * runs, and later calls compare against it.
	 */
	public static Context gContext = null;
	/**
	 * Set by init: the telephony device id, or a random 15-character id kept in preferences.
	 */
	public static String IMEI = "";
	public static TencentOauth2AccessToken gTencentToken = null;
	public static WeiboOauth2AccessToken gWeiboToken = null;
	public static RMConnectCenter gRenren = null;
	public static IWXAPI gWeixin = null;
	public static DisplayImageOptions displayOptions = null;
	public static DisplayImageOptions picImageOptions = null;
	public static DisplayImageOptions avatarImageOptions = null;

	/** Picture counts of the built-in galleries (a01xx, a02xx, a03xx), indexed gallery id - 1. */
	public static final int[] LOCAL_AVATARS = { 10, 10, 50 };
	/**
	 * Launcher icon size in pixels, read in init; 0 until then.
	 */
	public static int LAUNCHER_ICON_SIZE = 0;

	public static String VIEW_CONTACT_PHONE = null;
	public static long VIEW_CONTACT_CONTACT_ID = -1;
	public static boolean skipSplash = false;
	public static boolean afterImport = false;
	public static boolean backToContactsList = false;
	public static boolean needRefreshList = false;
	public static boolean needRefreshSnsPack = false;
	public static boolean feedShowNeedRefreshList = false;
	public static boolean feedShowNeedReloadList = false;
	public static boolean inited_qq_info = false;
	/**
	 * Bitmaps that screens pass to one another instead of through intents. For example, the effect
	 * screen reads img and leaves its result in eimg.
	 */
	public static Bitmap showImg, designBmp, designMixBmp, img, eimg, jbImg;
	/** How much a sticker from the selection screen is enlarged: they come at mdpi size. */
	public static float jbScale = 1;
	public static int selGalleryImgId = 0;

	/** Sets everything up once per application; later calls from the same application do nothing. */
	public static void init(Context context) {
		// The check compares application contexts, not the caller's context, so calls from
		// different activities in one process return early.
		Context app = context.getApplicationContext();
		if (app == gContext)
			return;
		gContext = app;
		IMEI = readImei(app);
		gTencentToken = new TencentOauth2AccessToken();
		gTencentToken.readAccessToken(app);
		gWeiboToken = new WeiboOauth2AccessToken();
		gWeiboToken.readAccessToken(app);
		gRenren = new RMConnectCenter(app);
		gWeixin = WXAPIFactory.createWXAPI(app, "YOUR_WEIXIN_APP_ID");
		// getDimension returns pixels for the current density; the cast drops the fraction.
		LAUNCHER_ICON_SIZE = (int) app.getResources().getDimension(android.R.dimen.app_icon_size);
		// The density is the factor from mdpi to this screen, for example 1.5 on an hdpi screen.
		jbScale = app.getResources().getDisplayMetrics().density;

		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		// Feed pictures are large: half the memory per pixel.
		picImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Avatars share the same options object as displayOptions.
		avatarImageOptions = displayOptions;
		ImageLoader loader = ImageLoader.getInstance();
		// An inited loader is destroyed first, so the configuration built here from the current
		// options is the one installed.
		if (loader.isInited())
			loader.destroy();
		loader.init(new ImageLoaderConfiguration.Builder(app).defaultDisplayImageOptions(displayOptions).build());
	}

	private static String readImei(Context context) {
		String id = null;
		try {
			// getDeviceId can throw SecurityException without the phone-state permission. That
			// case, like a null or empty id, falls through to the stored id.
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
		}
		if (TextUtils.isEmpty(id)) {
			id = prefs(context).getString("device_id", null);
			if (id == null) {
				// The fallback id is the first 15 hex digits of a random UUID with its dashes
				// removed. It is stored so later launches reuse the same id.
				id = UUID.randomUUID().toString().replace("-", "").substring(0, 15);
				prefs(context).edit().putString("device_id", id).commit();
			}
		}
		return id;
	}

	/** Lets the callers do network work on the UI thread. */
	public static void disableCheck() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	// ---- logins

	public static boolean weiboLogin() {
		// Reads the token that init creates, so any login check made before init throws
		// NullPointerException.
		return gWeiboToken.token.isSessionValid();
	}

	public static boolean weiboNotLogin() {
		return !weiboLogin();
	}

	public static boolean qqNotLogin() {
		return !gTencentToken.token.isSessionValid();
	}

	public static boolean renrenNotLogin() {
		return !gRenren.hasLogin();
	}

	public static int getLoginCnt() {
		// Builds a full SnsLoginInfo just to read its count.
		return getSnsLoginInfo().cnt;
	}

	/** The logged-in networks, their uids with the SNSType prefixes and their nicks. */
	public static SnsLoginInfo getSnsLoginInfo() {
		// cnt ends between 0 and 3, one for each network with a valid session. The uid and nick
		// fields of a network that is not logged in keep SnsLoginInfo's defaults.
		SnsLoginInfo sli = new SnsLoginInfo();
		if (weiboLogin()) {
			sli.cnt++;
			sli.weiboUid = SNSType.WB_PREFIX + gWeiboToken.uid;
			sli.weibo_nick = gWeiboToken.username;
		}
		if (!renrenNotLogin()) {
			sli.cnt++;
			sli.renrenUid = SNSType.RR_PREFIX + gRenren.getUserId();
			sli.renren_nick = gRenren.getUsername();
		}
		if (!qqNotLogin()) {
			sli.cnt++;
			sli.qqUid = SNSType.QQ_PREFIX + gTencentToken.uid;
			sli.qq_nick = gTencentToken.username;
		}
		return sli;
	}

	// ---- WeChat

	/** False, with a toast, when WeChat is missing or too old for the API. */
	public static boolean checkWeixin(Context context) {
		if (!gWeixin.isWXAppInstalled()) {
			Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!gWeixin.isWXAppSupportAPI()) {
			Toast.makeText(context, "微信版本过低，请先升级微信", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * The picture can travel as bytes, as a URL or both, since both fields are set as given.
	 * Title, description and thumbnail go through wxSend, as for the web page share.
	 */
	public static boolean wxShareImage(byte[] img, String url, Bitmap thumb, String title, String desc, int scene) {
		WXImageObject image = new WXImageObject();
		image.imageData = img;
		image.imageUrl = url;
		return wxSend(image, thumb, title, desc, scene);
	}

	public static boolean wxShareWebPage(String url, Bitmap thumb, String title, String desc, int scene) {
		WXWebpageObject web = new WXWebpageObject();
		web.webpageUrl = url;
		return wxSend(web, thumb, title, desc, scene);
	}

	/**
	 * The thumbnail is optional; a null thumb leaves the message without one.
	 */
	private static boolean wxSend(IMediaObject object, Bitmap thumb, String title, String desc, int scene) {
		WXMediaMessage msg = new WXMediaMessage(object);
		msg.title = title;
		msg.description = desc;
		if (thumb != null)
			msg.setThumbImage(thumb);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction tag carries the current time in milliseconds, so shares made in
		// different milliseconds get different tags.
		req.transaction = "share" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		// The result is the SDK's answer on whether it accepted the request.
		return gWeixin.sendReq(req);
	}

	// ---- files and app info

	public static String getFile(String name) {
		try {
			// Reads from the app's private storage. A missing file raises FileNotFoundException,
			// an IOException, so it yields null like any other read error.
			InputStream in = gContext.openFileInput(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies in 8 KB chunks until read reports the end of the file.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			// All bytes are decoded at once, so a multi-byte character split across two chunks
			// still comes out whole.
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public static void storeFile(String name, String content) {
		try {
			// MODE_PRIVATE replaces any earlier content. Errors are only logged, so callers get no
			// sign that a write failed.
			FileOutputStream out = gContext.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(content.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "store " + name, e);
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns an empty string when the package is not found.
			return "";
		}
	}

	/** Highest theme id in the theme table, 0 when there is none. */
	public static int getLocalMaxThemeId(Context context) {
		int max = 0;
		Cursor c = null;
		try {
			// Sorting by theme_id in descending order puts the highest first, so only the first
			// row is read.
			c = context.getContentResolver().query(DBContentProvider.THEME_CONTENT_URI, new String[] { "theme_id" },
					null, null, "theme_id DESC");
			if (c != null && c.moveToFirst())
				max = c.getInt(0);
		} catch (Exception e) {
			// Any exception leaves max at 0, the same value an empty table gives.
			Log.e(TAG, "theme table", e);
		} finally {
			if (c != null)
				c.close();
		}
		return max;
	}

	// ---- preferences

	private static SharedPreferences prefs(Context context) {
		// Every setter below uses commit, which writes synchronously, so the value is saved by the
		// time the setter returns.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The default preferences (the push settings screen's). */
	public static boolean getBoolPref(String key, boolean def) {
		// Reads through gContext, so init must have run.
		return PreferenceManager.getDefaultSharedPreferences(gContext).getBoolean(key, def);
	}

	/** True the first time it is asked on this install (the caller then shows the intro), false after. */
	public static boolean needShowGuide(Context context) {
		// Stays true, however often it is asked, until setGuideShown writes guide_shown.
		return !prefs(context).getBoolean("guide_shown", false);
	}

	public static void setGuideShown(Context context) {
		prefs(context).edit().putBoolean("guide_shown", true).commit();
	}

	public static boolean checkFirstLaunch(Context context) {
		// Defaults to true until setNotFirstLaunch runs.
		return prefs(context).getBoolean("first_launch", true);
	}

	public static void setNotFirstLaunch(Context context) {
		prefs(context).edit().putBoolean("first_launch", false).commit();
	}

	public static long getUpdateGalleryTime(Context context) {
		// 0 when no gallery update time has been stored.
		return prefs(context).getLong("gallery_update_time", 0);
	}

	public static void setUpGalleryTime(Context context, long time) {
		prefs(context).edit().putLong("gallery_update_time", time).commit();
	}

	public static String getPrefPhone(Context context) {
		return prefs(context).getString("phone", "");
	}

	public static void setPhoneNum(Context context, String phone) {
		prefs(context).edit().putString("phone", phone).commit();
	}

	public static int getPhoneValid(Context context) {
		// 0 when never set.
		return prefs(context).getInt("phone_valid", 0);
	}

	public static void setPhoneValid(Context context, int valid) {
		prefs(context).edit().putInt("phone_valid", valid).commit();
	}

	/** True while a phone number waits for its check. */
	public static boolean getPhoneValidState(Context context) {
		return prefs(context).getBoolean("phone_valid_state", false);
	}

	public static void setPhoneValidState(Context context, boolean pending) {
		prefs(context).edit().putBoolean("phone_valid_state", pending).commit();
	}

	public static boolean getLoginMoreNoti(Context context) {
		// Defaults to true. setOnLoginMoreNoti and setNotLoginMoreNoti write the two values.
		return prefs(context).getBoolean("login_more_noti", true);
	}

	public static void setOnLoginMoreNoti(Context context) {
		prefs(context).edit().putBoolean("login_more_noti", true).commit();
	}

	public static void setNotLoginMoreNoti(Context context) {
		prefs(context).edit().putBoolean("login_more_noti", false).commit();
	}

	public static boolean getAvatarThemeNoticeSwitch(Context context) {
		// This notice switch and the two below default to on.
		return prefs(context).getBoolean("notice_avatar_theme", true);
	}

	public static void setAvatarTheme(Context context, boolean on) {
		prefs(context).edit().putBoolean("notice_avatar_theme", on).commit();
	}

	public static boolean getContactNewAvatarNoticeSwitch(Context context) {
		return prefs(context).getBoolean("notice_contact_new_avatar", true);
	}

	public static void setContactNewAvatar(Context context, boolean on) {
		prefs(context).edit().putBoolean("notice_contact_new_avatar", on).commit();
	}

	public static boolean getShowCommLikeNoticeSwitch(Context context) {
		return prefs(context).getBoolean("notice_show_comm_like", true);
	}

	public static void setShowCommLike(Context context, boolean on) {
		prefs(context).edit().putBoolean("notice_show_comm_like", on).commit();
	}

	public static int getThemeIdForUnLock(Context context) {
		// 0 when no theme id is stored.
		return prefs(context).getInt("unlock_theme_id", 0);
	}

	public static void setThemeIdForUnLock(Context context, int themeId) {
		prefs(context).edit().putInt("unlock_theme_id", themeId).commit();
	}

	public static void setShareWeixinType(Context context, int type) {
		// This class only writes the weixin share type; it has no getter for it.
		prefs(context).edit().putInt("share_weixin_type", type).commit();
	}

	public static int getTaotaoId(Context context) {
		return prefs(context).getInt("taotao_id", 0);
	}

	public static void setTaotaoId(Context context, int id) {
		prefs(context).edit().putInt("taotao_id", id).commit();
	}

	public static String getShowUid(Context context) {
		return prefs(context).getString("show_uid", "");
	}

	public static void setShowUid(Context context, String uid) {
		prefs(context).edit().putString("show_uid", uid).commit();
	}

	public static int getImportCnt(Context context) {
		return prefs(context).getInt("import_cnt", 0);
	}

	public static void setImportCnt(Context context, int cnt) {
		prefs(context).edit().putInt("import_cnt", cnt).commit();
	}

	public static boolean getImportGender(Context context) {
		return prefs(context).getBoolean("import_gender", true);
	}

	public static void setImportGender(Context context, boolean on) {
		prefs(context).edit().putBoolean("import_gender", on).commit();
	}

	public static boolean getNeedImportShare(Context context, int type) {
		// Keeps one flag per type, under the key with the type number appended; type 2 uses
		// need_import_share_2. Defaults to true.
		return prefs(context).getBoolean("need_import_share_" + type, true);
	}

	public static void setNeedImportShare(Context context, int type, boolean need) {
		prefs(context).edit().putBoolean("need_import_share_" + type, need).commit();
	}

	public static boolean getRefreshOnline(Context context) {
		// Defaults to false until set.
		return prefs(context).getBoolean("refresh_online", false);
	}

	public static void setRefreshOnline(Context context, boolean refresh) {
		prefs(context).edit().putBoolean("refresh_online", refresh).commit();
	}

	public static boolean getRefreshNewAvatar(Context context) {
		return prefs(context).getBoolean("refresh_new_avatar", false);
	}

	public static void setRefreshNewAvatar(Context context, boolean refresh) {
		prefs(context).edit().putBoolean("refresh_new_avatar", refresh).commit();
	}

	public static int getSortType(Context context) {
		// 0 when no sort type has been stored.
		return prefs(context).getInt("sort_type", 0);
	}

	public static void setSortType(Context context, int type) {
		prefs(context).edit().putInt("sort_type", type).commit();
	}

	public static String getShareText(Context context) {
		return prefs(context).getString("share_text", "");
	}

	public static void setShareText(Context context, String text) {
		prefs(context).edit().putString("share_text", text).commit();
	}

	public static void setShowShare(Context context, boolean show) {
		// Only written here; this class has no getter for it.
		prefs(context).edit().putBoolean("show_share", show).commit();
	}

	public static void setSupCnt(Context context, int cnt) {
		prefs(context).edit().putInt("sup_cnt", cnt).commit();
	}

	public static boolean getShowMySetAvatar(Context context) {
		// Defaults to true.
		return prefs(context).getBoolean("show_my_set_avatar", true);
	}

	public static void setShowMySetAvatar(Context context, boolean show) {
		prefs(context).edit().putBoolean("show_my_set_avatar", show).commit();
	}

	public static int getLastMaxNoticeThemeId(Context context) {
		// 0 when never set, the same value getLocalMaxThemeId gives for an empty theme table.
		return prefs(context).getInt("last_max_notice_theme_id", 0);
	}

	public static void setLastMaxNoticeThemeId(Context context, int id) {
		prefs(context).edit().putInt("last_max_notice_theme_id", id).commit();
	}
}
