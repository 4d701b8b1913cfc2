// Stand-in for the WeChat SDK's API handle (com.tencent.mm.sdk.openapi.IWXAPI), made by
// WXAPIFactory. sendReq hands the request on as an intent (ACTION_SEND, the request's fields as
// extras, see BaseReq) to WeChat's package, when WeChat is installed, and reports no reply itself.
// WeChat's reply comes back as an intent to the app's wxapi.WXEntryActivity, read by
// handleIntent: EXTRA_COMMAND_TYPE (int), EXTRA_TRANSACTION, and for a response EXTRA_ERR_CODE
// (int, 0 = done) and EXTRA_ERR_STR -> onResp; without EXTRA_ERR_CODE it is a request -> onReq.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class IWXAPI {
	public static final String WX_PACKAGE = "com.tencent.mm";
	public static final String ACTION_SEND = "com.tencent.mm.sdk.openapi.SEND";
	public static final String EXTRA_APP_ID = "wx_app_id";
	public static final String EXTRA_COMMAND_TYPE = "wx_command_type";
	public static final String EXTRA_TRANSACTION = "wx_transaction";
	public static final String EXTRA_ERR_CODE = "wx_err_code";
	public static final String EXTRA_ERR_STR = "wx_err_str";

	private final Context mContext;
	private final String mAppId;

	IWXAPI(Context context, String appId) {
		mContext = context;
		mAppId = appId;
	}

	public boolean isWXAppInstalled() {
		try {
			mContext.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The stand-in knows no WeChat versions: an installed WeChat takes these requests. */
	public boolean isWXAppSupportAPI() {
		return isWXAppInstalled();
	}

	public boolean sendReq(BaseReq req) {
		if (!isWXAppInstalled())
			return false;
		Bundle b = new Bundle();
		req.toBundle(b);
		Intent intent = new Intent(ACTION_SEND).setPackage(WX_PACKAGE).putExtras(b)
				.putExtra(EXTRA_APP_ID, mAppId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || !intent.hasExtra(EXTRA_COMMAND_TYPE))
			return false;
		int type = intent.getIntExtra(EXTRA_COMMAND_TYPE, 0);
		if (intent.hasExtra(EXTRA_ERR_CODE)) {
			BaseResp resp = new BaseResp(type);
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
			resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResp(resp);
		} else {
			BaseReq req = new BaseReq(type);
			req.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onReq(req);
		}
		return true;
	}
}
