package com.quatetra.constant;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class RequestURLs {
	public static final String URL_PREF_NAME = "urlprefs";
	public static final String URL_CHANNEL = "url_channel";
	public static final String URL_TEST_CHANNEL = "url_test_channel";
	public static final String URL_ONLINE_CHANNEL = "url_online_channel";

	public static SharedPreferences getSharedPreferences(Context context){
		SharedPreferences sp = context.getSharedPreferences(URL_PREF_NAME, Context.MODE_PRIVATE);
		return sp;
	}
	
	public static String getURLChannel(Context context){
		SharedPreferences sp = getSharedPreferences(context);
		String cha = sp.getString(URL_CHANNEL, "");
		if(TextUtils.isEmpty(cha))
			cha = URL_ONLINE_CHANNEL;
		return cha;
	}
	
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
		edit.commit();
	}
	
	public static String getSearchURL(Context context){
		String url = isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/search?imei=" : "http://api.avatar.example/taotao/v1/search?imei=";
		return url;
	}
	
	private static boolean isTestChannel(Context context) {
		return getURLChannel(context).equals(URL_TEST_CHANNEL);
	}
	
	public static String getValidPhoneURL(Context context){
		String url = isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/valid_phone?" : "http://api.avatar.example/taotao/v1/valid_phone?";
		return url;
	}
	
	public static String getSendValidCodeURL(Context context){
		String url = isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/send_valid_code?" : "http://api.avatar.example/taotao/v1/send_valid_code?";
		return url;
	}
	
	public static String getUploadAvatarURL(Context context){
		String url = isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/upload_avatar?" : "http://api.avatar.example/taotao/v1/upload_avatar?";
		return url;
	}
	
	public static String getAvatarSwitchURL(Context context){
		String url = isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/avatar_switch?" : "http://api.avatar.example/taotao/v1/avatar_switch?";
		return url;
	}
	
	public static String getThemeSummaryURL(Context context){
		String url = isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v2/theme_summary?" : "http://api.avatar.example/taotao/v2/theme_summary?";
		return url;
	}
	
	public static String getShowAvataURL(Context context){
		String url = isTestChannel(context) ? "http://api.avatar.example/taotao/v3/showavatar" : "http://api.avatar.example/taotao/v4/showavatar";
		return url;
	}
	
	public static String getShareSnsURL(Context context){
		String url = isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/share_sns" : "http://api.avatar.example/taotao/v1/share_sns";
		return url;
	}
	
	public static String getThemeAvatarGenderURL(Context context){
		String url = isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v2/theme_avatar_gender?" : "http://api.avatar.example/taotao/v2/theme_avatar_gender?";
		return url;
	}
	
	public static String getChangeAvatarNotiURL(Context context){
		String url = isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/test/change_avatar_noti?" : "http://api.avatar.example/taotao/v1/change_avatar_noti?";
		return url;
	}
	
	public static String getShareTextURL(Context context){
		String url = isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/share_text?" : "http://api.avatar.example/taotao/v1/share_text?";
		return url;
	}
	
	public static String getSetRenrenAvatarURL(Context context){
		String url = isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/set_renren_avatar?" : "http://api.avatar.example/taotao/v1/set_renren_avatar?";
		return url;
	}
	
	public static String getShareImportURL(Context context){
		String url = isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/share_import?" : "http://api.avatar.example/taotao/v1/share_import?";
		return url;
	}
	
	public static String getSearchAvatarURL(Context context){
		String url = isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/search_avatar?" : "http://api.avatar.example/taotao/v1/search_avatar?";
		return url;
	}
	
	public static String getShareShowURL(Context context){
		String url = isTestChannel(context) ? "http://203.0.113.10:56888/taotao/v1/share_show?" : "http://api.avatar.example/taotao/v1/share_show?";
		return url;
	}
}
