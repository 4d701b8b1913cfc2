// Stand-in for the Renren connect SDK (com.renren.mobile.rmsdk.core.RMConnectCenter).
// login completes at once with the stand-in Renren account below (the stub server seeds the same
// user) and calls the LoginListener's onLoginSuccess, as a real login does. The login is kept in
// the prefs "renren_sdk_config" (uid, name) and the token in "renren_sdk_config_2_<uid>" (key
// access_token), where the app reads it; logout forgets both. request answers a user-info
// request with the user's picture URLs on PICTURE_HOST (served by the stub server).
package com.renren.mobile.rmsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.user.GetUserInfoRequest;
import com.renren.mobile.rmsdk.user.GetUserInfoResponse;

public class RMConnectCenter {
	/** The stand-in Renren account. */
	public static final long UID = 300000001L;
	public static final String NAME = "renren_standin";
	public static final String TOKEN = "rr-standin-token-0001";

	/** Pictures: PICTURE_HOST/photos/<uid>/main.jpg and .../head.jpg. */
	public static final String PICTURE_HOST = "http://head.renren.com";

	public interface LoginListener {
		void onLoginSuccess();

		void onLoginCanceled();
	}

	private final Context mContext;
	private LoginListener mListener;

	public RMConnectCenter(Context context) {
		mContext = context.getApplicationContext();
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences("renren_sdk_config", Context.MODE_PRIVATE);
	}

	private SharedPreferences tokenPrefs(long uid) {
		return mContext.getSharedPreferences("renren_sdk_config_2_" + uid, Context.MODE_PRIVATE);
	}

	public void setLoginListener(LoginListener listener) {
		mListener = listener;
	}

	public void login(Activity activity, boolean force) {
		prefs().edit().putLong("uid", UID).putString("name", NAME).commit();
		tokenPrefs(UID).edit().putString("access_token", TOKEN).commit();
		if (mListener != null)
			mListener.onLoginSuccess();
	}

	public void logout() {
		tokenPrefs(getUserId()).edit().clear().commit();
		prefs().edit().clear().commit();
	}

	public boolean hasLogin() {
		return getUserId() != 0;
	}

	public long getUserId() {
		return prefs().getLong("uid", 0);
	}

	public String getUsername() {
		return prefs().getString("name", null);
	}

	/** Takes over a login from the Renren app's launcher; there is none on this host. */
	public void initFromLauncher(Context context) {
	}

	public GetUserInfoResponse request(GetUserInfoRequest request) throws RRException {
		if (!hasLogin())
			throw new RRException("not logged in to Renren");
		String base = PICTURE_HOST + "/photos/" + request.getUid();
		return new GetUserInfoResponse(base + "/main.jpg", base + "/head.jpg");
	}
}
