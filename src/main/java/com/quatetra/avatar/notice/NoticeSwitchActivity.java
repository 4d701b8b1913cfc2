/*
 * Shows three notification switches (avatar theme, contact avatar changes, likes on the user's
 * show feed), each drawn as an on/off button pair where only one button is visible. On start,
 * FetchSwitchStatus reads the current values from the server off the UI thread and applies them. A
 * tap, or an applied fetched value, goes through one of three setter methods. Each setter sends
 * the new value to the server in a background task, saves it through Global, and redraws every
 * pair with updateSwitch from those saved values.
 */
package com.quatetra.avatar.notice;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;

import org.json.JSONObject;

public class NoticeSwitchActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Each pair shares one row. After updateSwitch, exactly one button of each pair is visible,
	 * chosen by the matching Global setting.
	 */
	View avatar_theme_on_btn, avatar_theme_off_btn;
	View contact_new_avatar_on_btn, contact_new_avatar_off_btn;
	View show_comm_like_on_btn, show_comm_like_off_btn;
	
	public static final String TAG = NoticeSwitchActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_switch);
		Global.init(this);
		View btn = findViewById(R.id.back_btn);
		btn.setOnClickListener(this);
		
		avatar_theme_on_btn = findViewById(R.id.avatar_theme_on_btn);
		avatar_theme_off_btn = findViewById(R.id.avatar_theme_off_btn);
		contact_new_avatar_on_btn = findViewById(R.id.contact_new_avatar_on_btn);
		contact_new_avatar_off_btn = findViewById(R.id.contact_new_avatar_off_btn);
		show_comm_like_on_btn = findViewById(R.id.show_comm_like_on_btn);
		show_comm_like_off_btn = findViewById(R.id.show_comm_like_off_btn);
		avatar_theme_on_btn.setOnClickListener(this);
		avatar_theme_off_btn.setOnClickListener(this);
		contact_new_avatar_on_btn.setOnClickListener(this);
		contact_new_avatar_off_btn.setOnClickListener(this);
		show_comm_like_on_btn.setOnClickListener(this);
		show_comm_like_off_btn.setOnClickListener(this);
		// With no show uid, the show-feed row is hidden. The empty tid is still passed on, and
		// FetchSwitchStatus then skips the show-feed request.
		String tid = Global.getShowUid(this);
		if ( TextUtils.isEmpty(tid) ) {
			findViewById(R.id.show_comm_like_switch).setVisibility(View.GONE);
		}
		new FetchSwitchStatus(tid, Global.IMEI).execute();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	public void onClick(View v) {
		// Each tap sets the opposite of the pressed button's state. The visible "on" button turns
		// the switch off (false), and the "off" button turns it on.
		switch ( v.getId() ) {
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.avatar_theme_on_btn:
			avatarThemeSwitch(false);
			break;
		case R.id.avatar_theme_off_btn:
			avatarThemeSwitch(true);
			break;
		case R.id.contact_new_avatar_on_btn:
			contactNewAvatar(false);
			break;
		case R.id.contact_new_avatar_off_btn:
			contactNewAvatar(true);
			break;
		case R.id.show_comm_like_on_btn:
			showCommLike(false);
			break;
		case R.id.show_comm_like_off_btn:
			showCommLike(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The server request runs in the background, while the local value is saved and drawn at once
	 * without waiting for a reply. The reply is only logged, so the screen shows the new state
	 * even if the request fails.
	 */
	void avatarThemeSwitch(boolean val) {
		new ThemeAvatarSw(Global.IMEI, val).execute();
		Global.setAvatarTheme(this, val);
		updateSwitch();
	}
	
	void contactNewAvatar(boolean val) {
		new AvatarChangeSw(Global.IMEI, val).execute();
		Global.setContactNewAvatar(this, val);
		updateSwitch();
	}
	
	void showCommLike(boolean val) {
		new ShowCommLikeSw(Global.getShowUid(this), Global.IMEI, val).execute();
		Global.setShowCommLike(this, val);
		updateSwitch();
	}
	
	void updateSwitch() {
		
		if ( Global.getAvatarThemeNoticeSwitch(this) ) {
			avatar_theme_on_btn.setVisibility(View.VISIBLE);
			avatar_theme_off_btn.setVisibility(View.GONE);
		} else {
			avatar_theme_on_btn.setVisibility(View.GONE);
			avatar_theme_off_btn.setVisibility(View.VISIBLE);
		}
		
		if ( Global.getContactNewAvatarNoticeSwitch(this) ) {
			contact_new_avatar_on_btn.setVisibility(View.VISIBLE);
			contact_new_avatar_off_btn.setVisibility(View.GONE);
		} else {
			contact_new_avatar_on_btn.setVisibility(View.GONE);
			contact_new_avatar_off_btn.setVisibility(View.VISIBLE);
		}
		
		if ( Global.getShowCommLikeNoticeSwitch(this) ) {
			show_comm_like_on_btn.setVisibility(View.VISIBLE);
			show_comm_like_off_btn.setVisibility(View.GONE);
		} else {
			show_comm_like_on_btn.setVisibility(View.GONE);
			show_comm_like_off_btn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sends the contact-avatar switch as sw_avatar=1 or 0 to the same theme_avatar_switch endpoint
	 * that ThemeAvatarSw uses. For example, imei "abc" with val true gives
	 * ...theme_avatar_switch?imei=abc&sw_avatar=1.
	 */
	class AvatarChangeSw extends AsyncTask<Void, Void, Void>  {
		
		boolean sw_val;
		String imei;
		public AvatarChangeSw(String imei, boolean val) {
			sw_val = val;
			this.imei = imei;
		}
		@Override
		protected Void doInBackground(Void... params) {
			StringBuilder sb = new StringBuilder("http://open.avatar-service.example/taotao/v1/theme_avatar_switch?");
			sb.append("imei=").append(imei);
			if ( sw_val ) {
				sb.append("&sw_avatar=1");
			} else {
				sb.append("&sw_avatar=0");
			}
			String url = sb.toString();
			String res = Utils.getUrl(url);
			Log.e("AvatarChangeSw", " res:" + res);
			return null;
		}
		
	}
	
	/**
	 * Same endpoint and imei as AvatarChangeSw, but it sends sw_theme instead of sw_avatar.
	 */
	class ThemeAvatarSw extends AsyncTask<Void, Void, Void> {
		boolean sw_val;
		String imei;
		public ThemeAvatarSw(String imei, boolean val) {
			sw_val = val;
			this.imei = imei;
		}
		@Override
		protected Void doInBackground(Void... params) {
			
			StringBuilder sb = new StringBuilder("http://open.avatar-service.example/taotao/v1/theme_avatar_switch?");
			sb.append("imei=").append(imei);
			if ( sw_val ) {
				sb.append("&sw_theme=1");
			} else {
				sb.append("&sw_theme=0");
			}
			String url = sb.toString();
			Log.e(TAG, "url:" + url);
			String res = Utils.getUrl(url);
			Log.e("ThemeAvatarSw", " res:" + res);
			return null;
		}
	}
	
	/**
	 * Sends sw_show=1 or 0 to the feed_show switch endpoint, keyed by both tid and imei.
	 */
	class ShowCommLikeSw extends AsyncTask<Void, Void, Void> {
		boolean sw_val;
		String tid;
		String imei;
		public ShowCommLikeSw(String tid, String imei, boolean val) {
			sw_val = val;
			this.tid = tid;
			this.imei = imei;
		}
		@Override
		protected Void doInBackground(Void... params) {
			
			StringBuilder sb = new StringBuilder("http://open.avatar-service.example/feed_show/v1");
			sb.append("/switch?");
			sb.append("tid=").append(tid);
			sb.append("&imei=").append(imei);
			if ( sw_val ) {
				sb.append("&sw_show=1");
			} else {
				sb.append("&sw_show=0");
			}
			String url = sb.toString();
			String res = Utils.getUrl(url);
			Log.e("ShowCommLikeSw", " res:" + res);
			return null;
		}
		
	}
	
	/**
	 * Each value starts at -1, meaning "not received", and onPostExecute leaves the matching
	 * setting untouched. The value stays -1 when its id is empty, the reply is empty, the key is
	 * absent, or an exception ends the work early.
	 */
	class FetchSwitchStatus extends AsyncTask<Void, Void, Void> {

		String tid = null;
		String imei = null;
		int sw_show_val = -1;
		int sw_theme_val = -1;
		int sw_avatar_val = -1;
		
		public FetchSwitchStatus(String tid, String imei) {
			this.tid = tid;
			this.imei = imei;
		}
		@Override
		protected Void doInBackground(Void... params) {

			try {
				// The two requests are independent. The show-feed value needs tid, and the theme
				// and avatar values need imei.
				if ( !TextUtils.isEmpty(tid) ) {
					StringBuilder sb = new StringBuilder("http://open.avatar-service.example/feed_show/v1");
					sb.append("/get_switch_info?");
					sb.append("tid=").append(tid);
					String url = sb.toString();
					String res = Utils.getUrl(url);
					if ( !TextUtils.isEmpty(res) ) {
						Log.e("FetchSwitchStatus", "info:" + res);
						JSONObject info = new JSONObject(res);
						if ( info.has("sw_show") ) {
							sw_show_val = info.getInt("sw_show");
						}
					}
				}
				if ( !TextUtils.isEmpty(imei) ){
					StringBuilder sb = new StringBuilder("http://open.avatar-service.example/taotao/v1/theme_avatar_switch?");
					sb.append("imei=").append(imei);
					String url = sb.toString();
					String res = Utils.getUrl(url);
					if ( !TextUtils.isEmpty(res) ) {
						Log.e("FetchSwitchStatus", "info:" + res);
						JSONObject info = new JSONObject(res);
						if ( info.has("sw_theme") ) {
							sw_theme_val = info.getInt("sw_theme");
						}
						if ( info.has("sw_avatar") ) {
							sw_avatar_val = info.getInt("sw_avatar");
						}
					}
				}
			} catch (Exception e) {
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if ( sw_show_val > -1 ) {
				if ( sw_show_val == 1 ) {
					showCommLike(true);
				} else {
					showCommLike(false);
				}
			}
			
			if ( sw_theme_val > -1 ) {
				if ( sw_theme_val == 1 ) { // 打开换主题的推送
					avatarThemeSwitch(true);
				} else {
					avatarThemeSwitch(false);
				}
			}
			
			if ( sw_avatar_val > -1 ) {
				if ( sw_avatar_val == 1 ) { // 打开通讯录变换头像的推送
					contactNewAvatar(true);
				} else {
					contactNewAvatar(false);
				}
			}
			
			updateSwitch();
			
			super.onPostExecute(result);
		}
	}
}
