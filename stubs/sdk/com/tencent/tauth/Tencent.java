// Stand-in for the QQ connect SDK (com.tencent.tauth.Tencent).
// - login completes at once with the stand-in QQ account below (the stub server seeds the same
//   user), through listener.onComplete({openid, access_token, expires_in}) as a real login does.
// - shareToQQ hands the request on as an intent (ACTION_SHARE, the params as extras) to QQ's
//   package and reports nothing itself. QQ's reply is a broadcast ACTION_REPLY with EXTRA_RET
//   (int: 0 done, -1 cancelled, other: error with EXTRA_MSG); it reaches the listener of the
//   share that waits for it.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	/** The stand-in QQ account. */
	public static final String OPENID = "5A7E0C1D2B3F4A6E8D9C0B1A2F3E4D5C";
	public static final String NAME = "qq_standin";
	public static final String TOKEN = "qq-standin-token-0001";
	public static final String EXPIRES_IN = "7776000";

	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	public static final String ACTION_SHARE = "com.tencent.tauth.action.SHARE_TO_QQ";
	public static final String ACTION_REPLY = "com.tencent.tauth.action.REPLY";
	public static final String EXTRA_APP_ID = "appid";
	public static final String EXTRA_RET = "ret";
	public static final String EXTRA_MSG = "msg";

	private String mAppId;
	private String mOpenId;
	private String mToken;
	private long mExpiresTime;

	public static Tencent createInstance(String appId, Context context) {
		Tencent t = new Tencent();
		t.mAppId = appId;
		return t;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	/** expiresIn: seconds from now. */
	public void setAccessToken(String token, String expiresIn) {
		mToken = token;
		try {
			mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
			mExpiresTime = 0;
		}
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mOpenId) && !TextUtils.isEmpty(mToken)
				&& System.currentTimeMillis() < mExpiresTime;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		JSONObject o = new JSONObject();
		try {
			o.put("openid", OPENID);
			o.put("access_token", TOKEN);
			o.put("expires_in", EXPIRES_IN);
		} catch (JSONException e) {
		}
		listener.onComplete(o);
	}

	public void logout(Context context) {
		mOpenId = null;
		mToken = null;
		mExpiresTime = 0;
	}

	/** setAvatar hands the picture (params "picture": a file URI) on to QQ's package likewise. */
	public static final String ACTION_SET_AVATAR = "com.tencent.tauth.action.SET_AVATAR";

	public void setAvatar(Activity activity, Bundle params) {
		Intent intent = new Intent(ACTION_SET_AVATAR).setPackage(QQ_PACKAGE).putExtras(params)
				.putExtra(EXTRA_APP_ID, mAppId);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("Tencent", "QQ is not installed; avatar not sent");
		}
	}

	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		Intent intent = new Intent(ACTION_SHARE).setPackage(QQ_PACKAGE).putExtras(params)
				.putExtra(EXTRA_APP_ID, mAppId);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("Tencent", "QQ is not installed; share not sent");
			return;
		}
		final Context app = activity.getApplicationContext();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent reply) {
				app.unregisterReceiver(this);
				int ret = reply.getIntExtra(EXTRA_RET, -1);
				if (ret == 0) {
					JSONObject o = new JSONObject();
					try {
						o.put("ret", 0);
					} catch (JSONException e) {
					}
					listener.onComplete(o);
				} else if (ret == -1) {
					listener.onCancel();
				} else {
					listener.onError(new UiError(ret, reply.getStringExtra(EXTRA_MSG), null));
				}
			}
		}, new IntentFilter(ACTION_REPLY));
	}
}
