package com.quatetra.avatar.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Holds a Weibo login (uid, username) and its token, stored in the "com_weibo_auth" preferences,
 * like its sibling TencentOauth2AccessToken.
 */
public class WeiboOauth2AccessToken {

	public String uid = null;
	public String username = null;
	public Oauth2AccessToken token = new Oauth2AccessToken();

	private static final String PREFERENCES_NAME = "com_weibo_auth";

	/** A non-null newToken replaces the held token before all is saved. */
	public void keepAccessToken(Context context, Oauth2AccessToken newToken) {
		if (newToken != null)
			token = newToken;
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putString("token", token.getToken());
		editor.putLong("expiresTime", token.getExpiresTime());
		editor.putString("uid", uid);
		editor.putString("username", username);
		editor.commit();
	}

	public void clear(Context context) {
		token = new Oauth2AccessToken();
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		uid = null;
		username = null;
	}

	/** Missing keys read back as "" (expiry 0). */
	public void readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		token.setToken(pref.getString("token", ""));
		token.setExpiresTime(pref.getLong("expiresTime", 0));
		uid = pref.getString("uid", "");
		username = pref.getString("username", "");
	}
}
