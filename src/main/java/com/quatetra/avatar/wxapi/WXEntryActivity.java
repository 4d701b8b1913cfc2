/*
 * Handles WeChat SDK callbacks: onCreate passes the launching intent to Global.gWeixin, which
 * calls onReq or onResp here. A successful share response unlocks the theme that Global reports as
 * pending and shows a toast, then the activity closes.
 */
package com.quatetra.avatar.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = WXEntryActivity.class.getName();
	public static final String text = "等待好友登录头像淘淘，成功邀请人数将自动+1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Called before gWeixin is read, so Global is initialised first.
		Global.init(this);
		Global.gWeixin.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.e(TAG, "reqType:" + req.getType());
		switch (req.getType()) {
		case 3:	/* 微信请求获取消息 */
			finish();
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		case 0:	/* 分享成功，解锁对应头像包 */
			int tid = Global.getThemeIdForUnLock(this);
			// Only a positive theme id is unlocked; zero or less means nothing is pending.
			if(tid > 0){
				Utils.removeLock(this, tid);
				Utils.showToast(this, "头像包解锁成功");
			}
			
			break;
		}
		finish();
	}

}
