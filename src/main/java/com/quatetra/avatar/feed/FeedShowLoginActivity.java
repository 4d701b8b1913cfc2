/*
 * Each network button starts that network's login when Global reports no session for it, and
 * otherwise goes straight to that network's afterLogin hook. Every afterLogin hook returns the
 * network's uid to the caller as the result and closes the screen. The back button closes the
 * screen without setting a result.
 */
package com.quatetra.avatar.feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quatetra.avatar.BaseLoginActivity;
import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;
import com.quatetra.constant.SNSType;
import com.quatetra.model.SnsLoginInfo;

/**
 * Asks for the account to show posts under: logs in to Weibo, QQ or Renren (or takes the one
 * already logged in) and returns its prefixed uid as "extra_show_uid". No friends import here.
 */
public class FeedShowLoginActivity extends BaseLoginActivity implements View.OnClickListener {
	public static final String EXTRA_SHOW_UID = "extra_show_uid";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_show_login);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.weibo_login_btn).setOnClickListener(this);
		findViewById(R.id.tencent_login_btn).setOnClickListener(this);
		findViewById(R.id.renren_login_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			// Leaves the default cancelled result, so the caller receives no uid.
			finish();
			break;
		case R.id.weibo_login_btn:
			if (Global.weiboNotLogin()) {
				loginWeibo();
			} else {
				afterLoginWeibo();
			}
			break;
		case R.id.tencent_login_btn:
			if (Global.qqNotLogin()) {
				loginTencent();
			} else {
				afterLoginTencent();
			}
			break;
		case R.id.renren_login_btn:
			if (Global.renrenNotLogin()) {
				loginRenren();
			} else {
				afterLoginRenren();
			}
			break;
		}
	}

	@Override
	protected void afterLoginWeibo() {
		returnShowUid(SNSType.TYPE_WEIBO);
	}

	@Override
	protected void afterLoginTencent() {
		returnShowUid(SNSType.TYPE_QQ);
	}

	@Override
	protected void afterLoginRenren() {
		returnShowUid(SNSType.TYPE_RENREN);
	}

	void returnShowUid(int type) {
		SnsLoginInfo sli = Global.getSnsLoginInfo();
		// Chooses the uid field by type: QQ and Renren by their own types, and any other type
		// falls through to the Weibo uid.
		String uid = type == SNSType.TYPE_QQ ? sli.qqUid
				: (type == SNSType.TYPE_RENREN ? sli.renrenUid : sli.weiboUid);
		Intent data = new Intent();
		data.putExtra(EXTRA_SHOW_UID, uid);
		// The result is set before finish so that it reaches the caller.
		setResult(RESULT_OK, data);
		finish();
	}
}
