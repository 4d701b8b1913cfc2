/*
 * Builds server endpoint URLs, choosing a test or production host from a channel name kept in
 * private SharedPreferences. getURLChannel reads the stored name and falls back to the online
 * channel when nothing is stored, setURLChannel writes it, and switchURLChannel toggles between
 * the two. Every URL getter goes through isTestChannel, so preferences are re-read on each call
 * and a switch applies to the next URL built.
 */
package com.quatetra.constant;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class RequestURLs {
	/**
	 * Preference file and key holding the channel; the stored value is one of the two channel-name
	 * constants below, not a URL.
	 */
	public static final String URL_PREF_NAME = "urlprefs";
	public static final String URL_CHANNEL = "url_channel";
	public static final String URL_TEST_CHANNEL = "url_test_channel";
	public static final String URL_ONLINE_CHANNEL = "url_online_channel";

	public static SharedPreferences getSharedPreferences(Context context){
		return context.getSharedPreferences(URL_PREF_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the stored name; an empty or missing entry yields URL_ONLINE_CHANNEL, so a fresh
	 * install uses production.
	 */
	public static String getURLChannel(Context context){
		SharedPreferences sp = getSharedPreferences(context);
		String cha = sp.getString(URL_CHANNEL, "");
		if(TextUtils.isEmpty(cha))
			cha = URL_ONLINE_CHANNEL;
		return cha;
	}
	
	/**
	 * Toggle: test becomes online, and any other value, including the online default, becomes
	 * test.
	 */
	public static void switchURLChannel(Context context){
		String cur_cha = getURLChannel(context);
		String new_cha = URL_TEST_CHANNEL;
		if(cur_cha.equals(URL_TEST_CHANNEL))
			new_cha = URL_ONLINE_CHANNEL;
		
		setURLChannel(context, new_cha);
	}
	
	public static void setURLChannel(Context context, String name){
		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(URL_CHANNEL, name);
		// commit writes synchronously, so the next getURLChannel call already sees the new name.
		edit.commit();
	}
	
	public static String getSearchURL(Context context){
		// The URL ends with the parameter name and '=', so the caller appends the IMEI value
		// directly.
		return isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/search?imei=" : "http://api.avatar.example/taotao/v1/search?imei=";
	}
	
	/**
	 * Exact string match against URL_TEST_CHANNEL; any other stored value counts as production.
	 */
	private static boolean isTestChannel(Context context) {
		return getURLChannel(context).equals(URL_TEST_CHANNEL);
	}
	
	public static String getValidPhoneURL(Context context){
		// URLs ending in '?' expect the caller to append a query string.
		return isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/valid_phone?" : "http://api.avatar.example/taotao/v1/valid_phone?";
	}
	
	public static String getSendValidCodeURL(Context context){
		return isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/send_valid_code?" : "http://api.avatar.example/taotao/v1/send_valid_code?";
	}
	
	public static String getUploadAvatarURL(Context context){
		return isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/upload_avatar?" : "http://api.avatar.example/taotao/v1/upload_avatar?";
	}
	
	public static String getAvatarSwitchURL(Context context){
		return isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/avatar_switch?" : "http://api.avatar.example/taotao/v1/avatar_switch?";
	}
	
	public static String getThemeSummaryURL(Context context){
		return isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v2/theme_summary?" : "http://api.avatar.example/taotao/v2/theme_summary?";
	}
	
	public static String getShowAvataURL(Context context){
		// Both branches use the production host; the test channel differs only by calling v3
		// instead of v4.
		return isTestChannel(context) ? "http://api.avatar.example/taotao/v3/showavatar" : "http://api.avatar.example/taotao/v4/showavatar";
	}
	
	public static String getShareSnsURL(Context context){
		// No trailing '?' here, unlike the query-style getters above.
		return isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/share_sns" : "http://api.avatar.example/taotao/v1/share_sns";
	}
	
	public static String getThemeAvatarGenderURL(Context context){
		return isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v2/theme_avatar_gender?" : "http://api.avatar.example/taotao/v2/theme_avatar_gender?";
	}
	
	public static String getChangeAvatarNotiURL(Context context){
		// The test URL adds a /test path segment that the production URL lacks.
		return isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/test/change_avatar_noti?" : "http://api.avatar.example/taotao/v1/change_avatar_noti?";
	}
	
	public static String getShareTextURL(Context context){
		return isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/share_text?" : "http://api.avatar.example/taotao/v1/share_text?";
	}
	
	public static String getSetRenrenAvatarURL(Context context){
		return isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/set_renren_avatar?" : "http://api.avatar.example/taotao/v1/set_renren_avatar?";
	}
	
	public static String getShareImportURL(Context context){
		return isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/share_import?" : "http://api.avatar.example/taotao/v1/share_import?";
	}
	
	public static String getSearchAvatarURL(Context context){
		return isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/search_avatar?" : "http://api.avatar.example/taotao/v1/search_avatar?";
	}
	
	public static String getShareShowURL(Context context){
		return isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/share_show?" : "http://api.avatar.example/taotao/v1/share_show?";
	}
}
