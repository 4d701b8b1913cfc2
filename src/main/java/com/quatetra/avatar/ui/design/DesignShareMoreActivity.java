/*
 * Offers the finished design bitmap, read from Global.designMixBmp, for setting as a QQ or Renren
 * avatar or for sending to QQ or WeChat, through buttons wired in onCreate. The avatar actions
 * check the login first; when a login is needed, the callbacks afterLoginTencent and
 * afterLoginRenren resume the same action. The title button and the back key both leave through
 * backToFeedShow, which flags the feed list for refresh and broadcasts ACTION_FINISH locally
 * before closing.
 */
package com.quatetra.avatar.ui.design;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.quatetra.avatar.BaseLoginActivity;
import com.quatetra.avatar.R;
import com.quatetra.avatar.task.SetRenrenAvatarTask;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.ShareWxType;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class DesignShareMoreActivity extends BaseLoginActivity implements
		View.OnClickListener {
	public static final String ACTION_FINISH = "com.quatetra.avatar.action_finish";
	public static final String EXTRA_FINISH = "extra_finish";

	private static final String TAG = DesignShareMoreActivity.class
			.getSimpleName();
	/**
	 * Each id here gets this activity as its click listener, so onClick needs a case for any id
	 * added.
	 */
	int[] btnIds = { R.id.set_qq_avatar_btn, R.id.send_qq_friend_btn,
			R.id.send_weixin_friend_btn, R.id.send_weixin_circle_btn,
			R.id.set_renren_avatar_btn };

	Bitmap mixBMP;
	View mProgPanel;
	int from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_design_share_more);
		mixBMP = Global.designMixBmp;
		mProgPanel = findViewById(R.id.prog_panel);

		for (int id : btnIds) {
			View btn = findViewById(id);
			btn.setOnClickListener(this);
		}
		// A missing "from" extra reads as 0, which hides the finish row and replaces the header
		// text; any other value keeps the layout's own row and title.
		from = getIntent().getIntExtra("from", 0);
		View btn = findViewById(R.id.title_btn);
		btn.setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.header_text);
		switch (from) {
		case 0:
			findViewById(R.id.finish_row).setVisibility(View.GONE);
			tv.setText("保存分享");
			break;
		default:
			break;
		}

	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	void backToFeedShow() {
		Global.feedShowNeedRefreshList = true;
		Intent intent = new Intent(DesignShareMoreActivity.ACTION_FINISH);
		intent.putExtra(DesignShareMoreActivity.EXTRA_FINISH, true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		// The activity closes 300 ms after the broadcast is sent rather than at once.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 300);
	}

	@Override
	protected void afterLoginTencent() {
		setQQAvatar();
	}

	private void setQQAvatar() {
		Utils.setQQAvatar(this, mTencent, mixBMP);
	}

	/**
	 * Returns without sharing when Global.checkWeixin fails. Images wider than 400 px are scaled
	 * to 360 px wide keeping the aspect ratio, so 800x600 becomes 360x270, and those bytes are
	 * sent along with a separate 150x150 thumbnail that ignores the ratio.
	 */
	protected void shareToWx(Bitmap bmp, int type) {
		if (!Global.checkWeixin(this))
			return;
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int thumb_w = 360;
		int thumb_h = thumb_w * h / w;
		if (w > 400) {
			bmp = Bitmap.createScaledBitmap(bmp, thumb_w, thumb_h, true);
		}

		byte[] thumbData = Utils.Bitmap2Bytes(bmp);
		String url = "http://www.avatarshare.example/share";

		Bitmap thumb = Bitmap.createScaledBitmap(bmp, 150, 150, true);

		// type 3 shares to the moments timeline, anything else to a chat
		int res = 0;
		if (type == ShareWxType.TYPE_WX_MOMENT) {
			res = 1;
		} else {
			res = 0;
		}

		boolean sent = Global.wxShareImage(thumbData, url, thumb, null, null,
				res);
		Log.e(TAG, "wx:rest " + sent);
	}

	public void shareToQQ(View prog, Bitmap bmp) {
		File file = Utils.SaveFileForQQShare(this, bmp);
		Utils.shareToQQ(this, mTencent, file, prog, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn:
			backToFeedShow();
			break;
		case R.id.set_qq_avatar_btn:
			// Without a QQ login this only starts the login; the avatar is set later from
			// afterLoginTencent.
			if (Global.qqNotLogin()) {
				this.loginTencent();
			} else {
				setQQAvatar();
			}
			break;
		case R.id.send_qq_friend_btn:
			shareToQQ(mProgPanel, mixBMP);
			break;
		case R.id.send_weixin_friend_btn:
			shareToWx(mixBMP, ShareWxType.TYPE_WX_FRIEND);
			break;
		case R.id.send_weixin_circle_btn:
			shareToWx(mixBMP, ShareWxType.TYPE_WX_MOMENT);
			break;
		case R.id.set_renren_avatar_btn:
			// Same pattern as QQ: afterLoginRenren uploads the avatar once login completes.
			if (Global.renrenNotLogin()) {
				this.loginRenren();
			} else {
				setRenrenAvatar();
			}
			break;
		}
	}

	private void setRenrenAvatar() {
		new SetRenrenAvatarTask(mixBMP, this, mProgPanel).execute();
	}

	@Override
	protected void afterLoginRenren() {
		setRenrenAvatar();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		// Back is consumed here so it takes the same broadcast-and-finish path as the title button
		// instead of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToFeedShow();
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

}
