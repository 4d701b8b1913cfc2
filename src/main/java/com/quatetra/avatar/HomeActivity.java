/*
 * Login landing screen that offers Weibo, Tencent QQ and Renren sign-in and hands the actual login
 * calls to the base activity. onCreate binds the views, then passes the launch intent through
 * onNewIntent. When the intent carries FROM_NOTICE, onNewIntent turns the screen into a reminder:
 * the license link becomes a "don't show again" action, and platforms already logged in are greyed
 * out. A successful REQUEST_LOADING result, or a tap on the license link outside notice mode,
 * opens MainActivity with CLEAR_TOP and closes this screen.
 */
package com.quatetra.avatar;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.quatetra.avatar.utils.Global;
import com.umeng.analytics.MobclickAgent;

public class HomeActivity extends BaseLoginActivity implements View.OnClickListener {
	private static final String TAG = HomeActivity.class.getName();
	View weibo_login_btn;
	View renren_login_btn;
	View qq_login_btn;
	View license_link;
	View weibo_icon;
	View renren_icon;
	View qq_icon;
	TextView home_login_label, home_license;

	public static final String FROM_NOTICE = "from_notice";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 非首次启动且不是从通知进入时关闭页面
		boolean checkFL = Global.checkFirstLaunch(this);
		boolean f_notice = getIntent().getBooleanExtra(FROM_NOTICE, false);
		// finish() does not return, so the rest of onCreate still inflates the layout and
		// initializes Global before the activity closes.
		if (!checkFL && !f_notice) {
			finish();
		}

		setContentView(R.layout.activity_home);
		// Global参数初始化
		Global.init(this);
		Global.skipSplash = true;

		// 登陆按钮
		weibo_login_btn = findViewById(R.id.home_btn_weibo);
		renren_login_btn = findViewById(R.id.home_btn_renren);
		qq_login_btn = findViewById(R.id.home_btn_qq);
		license_link = findViewById(R.id.home_license);
		weibo_login_btn.setOnClickListener(this);
		renren_login_btn.setOnClickListener(this);
		qq_login_btn.setOnClickListener(this);
		license_link.setOnClickListener(this);

		// 登陆按钮图标
		weibo_icon = findViewById(R.id.home_btn_weibo_icon);
		qq_icon = findViewById(R.id.home_btn_qq_icon);
		renren_icon = findViewById(R.id.home_btn_renren_icon);

		home_login_label = (TextView) findViewById(R.id.home_login_label);
		home_license = (TextView) license_link;
		home_license.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		// The launch intent goes through the same path as intents delivered later to a running
		// instance, so notice mode works both ways. The views must be bound first because
		// onNewIntent uses them.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.e(TAG, "newIntent");
		if (intent == null) {
			super.onNewIntent(intent);
			return;
		}
		boolean f_notice = intent.getBooleanExtra(FROM_NOTICE, false);
		if (f_notice) {
			// 从推送消息页面 转入的页面
			home_login_label.setText("使用其它平台账号登录\n可以导入更多好友头像");
			TextView tv = (TextView) license_link;
			tv.setText("不再提示");
			// In notice mode this replaces the listener set in onCreate. The link no longer opens
			// MainActivity; it records the opt-out and closes the screen.
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Global.setNotLoginMoreNoti(HomeActivity.this);
					finish();
				}
			});
			MobclickAgent.onEvent(this, "ClickLoginMoreNotification");
			// An account already logged in gets a black-and-white icon and loses its click
			// listener, so only unused platforms can be tapped.
			if (Global.weiboLogin()) {
				weibo_icon.setBackgroundResource(R.drawable.weibo_btn_bw);
				weibo_login_btn.setOnClickListener(null);
			}
			if (Global.gRenren.hasLogin()) {
				renren_icon.setBackgroundResource(R.drawable.renren_btn_bw);
				renren_login_btn.setOnClickListener(null);
			}
			if (Global.gTencentToken != null
					&& Global.gTencentToken.token.isSessionValid()) {
				qq_icon.setBackgroundResource(R.drawable.qq_btn_bw);
				qq_login_btn.setOnClickListener(null);
			}
		}
		super.onNewIntent(intent);
	}

	protected void onLogined() {
		// This only sets the Global.afterImport flag; moving to the main screen happens in
		// onActivityResult.
		Global.afterImport = true;
	}

	@Override
	public void onClick(View v) {
		// This runs before the switch, so a license-link tap also clears the first-launch state.
		Global.setNotFirstLaunch(this);// 标识非首次登陆
		switch (v.getId()) {
		// 微博登陆
		case R.id.home_btn_weibo:
			MobclickAgent.onEvent(this, "LoginWeibo");
			loginWeibo();
			break;
		// 腾讯登陆
		case R.id.home_btn_qq:
			MobclickAgent.onEvent(this, "LoginTencent");
			loginTencent();
			break;
		// 人人登陆
		case R.id.home_btn_renren:
			MobclickAgent.onEvent(this, "LoginRenren");
			loginRenren();
			break;
		case R.id.home_license:
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	// 接收用户授权的回调结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored; only REQUEST_LOADING with RESULT_OK moves on to
		// MainActivity.
		if (resultCode != RESULT_OK)
			return;

		if (requestCode == REQUEST_LOADING) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// This ends the whole process instead of just finishing this activity, so Back never
		// returns to an earlier screen.
		System.exit(0);
	}
}
