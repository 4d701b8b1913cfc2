// Stand-in for the Weibo SDK's sign-in (com.sina.weibo.sdk.auth.sso.SsoHandler). authorize
// completes at once with the stand-in Weibo account below (the stub server seeds the same user),
// through listener.onComplete({uid, access_token, expires_in}) as a real sign-in does. No
// sign-in screen is opened, so authorizeCallBack has nothing to finish.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	/** The stand-in Weibo account. */
	public static final String UID = "1900000001";
	public static final String NAME = "weibo_standin";
	public static final String TOKEN = "wb-standin-token-0001";
	public static final String EXPIRES_IN = "7776000";

	public SsoHandler(Activity activity, WeiboAuth auth) {
	}

	public void authorize(WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("uid", UID);
		values.putString("access_token", TOKEN);
		values.putString("expires_in", EXPIRES_IN);
		listener.onComplete(values);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
