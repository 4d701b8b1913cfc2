// Stand-in for the Weibo SDK's app registration (com.sina.weibo.sdk.auth.WeiboAuth). There is no
// Weibo sign-in server here (SsoHandler signs in at once), so app key, redirect URL and scope
// are not used.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}
