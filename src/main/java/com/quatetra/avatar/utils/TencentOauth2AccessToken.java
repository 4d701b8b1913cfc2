/*
 * Holds a Tencent login session (token with expiry, openid, username, uid, expires_in) in memory
 * and mirrors it to the "com_tencent_auth" shared preferences file. keepAccessToken writes every
 * field, readAccessToken loads them back, and clear empties both the file and the fields.
 * readAccessToken refills the current token object rather than building a new one, so a token
 * handed out earlier sees the reloaded values until clear replaces it.
 */
package com.quatetra.avatar.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public class TencentOauth2AccessToken {

	public String openid = null;
	public String username = null;
	public String uid = null;
	public String expires_in = null;
	public Oauth2AccessToken token = new Oauth2AccessToken();

	private static final String PREFERENCES_NAME = "com_tencent_auth";
	
	public TencentOauth2AccessToken(){
	    
	}
	
	public void keepAccessToken(Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		
		SharedPreferences.Editor editor = pref.edit();
	    editor.putString("token", token.getToken());
        editor.putLong("expiresTime", token.getExpiresTime());
        editor.putString("expires_in", expires_in);
        editor.putString("openid", openid);
        editor.putString("username", username);
        editor.putString("uid", uid);
		// commit writes synchronously, so the values are stored before this method returns.
		editor.commit();
	}
	
	public void clear(Context context){
	    token = new Oauth2AccessToken();
	    
	    SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
		
		openid = null;
		username = null;
		uid = null;
		expires_in = null;
	}

	public Oauth2AccessToken readAccessToken(Context context) {
	    
	    SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
	    token.setToken(pref.getString("token", ""));
	    token.setExpiresTime(pref.getLong("expiresTime", 0));
	    openid = pref.getString("openid", "");
	    username = pref.getString("username", "");
	    uid = pref.getString("uid", "");
	    // Missing keys give empty strings, an expiry time of 0 and "0" for expires_in, so after
	    // clear the fields read back as empty values, not null.
	    expires_in = pref.getString("expires_in", "0");

		return token;
	}
}
