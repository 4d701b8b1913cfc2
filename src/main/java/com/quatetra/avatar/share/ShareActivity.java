/*
 * Composes and sends a share of the user's avatar, a theme or the app icon to social networks and
 * WeChat. onCreate picks the text, picture, link and title by the type extra, loading theme data
 * through setPicUrl_Tname_BMP. For the two WeChat types it either sends at once or waits for the
 * share button; for the others it shows network toggles preselected by login state. share() either
 * runs ShareTask, which posts one JSON request carrying the selected networks' tokens and may then
 * send to WeChat, or builds a WeChat message in the background. ShareTextTask fetches server text
 * for theme avatars and rewrites the content field.
 */
package com.quatetra.avatar.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.quatetra.avatar.DBContentProvider;
import com.quatetra.avatar.R;
import com.quatetra.avatar.SettingActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.PeopleView;
import com.quatetra.avatar.widget.ProgressDialogFragment;
import com.quatetra.constant.RequestURLs;
import com.quatetra.model.ShareRequest;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends FragmentActivity implements View.OnClickListener {
	
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_EDIT = "edit";
	public static final String EXTRA_WITH_MUSIC = "withMusic";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_TID = "tid";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_LINK = "link";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_WX_TYPE = "wx_type";
	public static final String EXTRA_PIC_URL = "pic_url";
	public static final String EXTRA_GALLERY_ID = "gallery_id";

	/**
	 * mType selects one of these flows; TYPE_APPICON also serves as the default mWXType, where it
	 * means a web page message.
	 */
	public static final int TYPE_AVATAR = 0;
	public static final int TYPE_SNS = 1;
	public static final int TYPE_WX_FRIEND = 2;
	public static final int TYPE_WX_MOMENT = 3;
	public static final int TYPE_THEME_AVATAR = 4;
	public static final int TYPE_APPICON = 5;

	/**
	 * These are assigned only when mType is not a WeChat type; their selected state is the on/off
	 * state of each target.
	 */
	View cb_weibo, cb_renren, cb_qq, cb_wx, btnWx;
	EditText content;
	boolean share_weibo, share_renren, share_qq, share_wx;
	private static final String TAG = ShareActivity.class.getName();
	
	/**
	 * Default halves of the theme share text, with the theme name placed between them;
	 * ShareTextTask replaces both when the server returns both.
	 */
	private String share_text_1 = "好玩。。用@头像淘淘 把联系人来电头像批量设成了";
	private String share_text_2 = "主题，猜猜下面哪个会是你~";
	
	/**
	 * -1 means the current user; onCreate replaces it with the stored id.
	 */
	int uid = -1;
	boolean withMusic = false;
	int mType = TYPE_AVATAR;
	String mLink, mPicUrl;
	int tid = -1;
	int theme_id = -1;
	Bitmap bmp = null;
	String mTitle = null;
	/**
	 * Holds the string "null", not a null reference; setPicUrl_Tname_BMP restores it when the
	 * query gives no name.
	 */
	String mTname = "null";
	int mEdit = 0;
	/**
	 * In the WeChat path this picks a web page message (TYPE_APPICON) or an image message
	 * (ShareRequest.ShareWXType.WXImageObject).
	 */
	int mWXType = TYPE_APPICON;
	Button shareBtn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_share);
		Global.init(this);
		// A default of -2 marks a missing extra, so any id below -1 closes the screen at once.
		uid = getIntent().getIntExtra(EXTRA_ID, -2);
		if (uid < -1) {
			finish();
			return;
		}
		else if (uid == -1)
			uid = Global.getTaotaoId(this);
		mType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_AVATAR);
		mWXType = getIntent().getIntExtra(EXTRA_WX_TYPE, TYPE_APPICON);
		mEdit = getIntent().getIntExtra(EXTRA_EDIT, 0);
		withMusic = getIntent().getBooleanExtra(EXTRA_WITH_MUSIC, false);

		content = (EditText) findViewById(R.id.share_content);
		PeopleView iv = (PeopleView) findViewById(R.id.avatar);
		String text = null;
		shareBtn = (Button) findViewById(R.id.share_btn);
		shareBtn.setOnClickListener(this);
		TextView header = (TextView) findViewById(R.id.header_text);
		
		// For TYPE_THEME_AVATAR no text is set here; ShareTextTask fills the field later.
		if (mType == TYPE_AVATAR) {
			bmp = Utils.getMyAvatar(this);
			text = Global.getShareText(this);
			if (TextUtils.isEmpty(text))
				text = getString(R.string.share_default_content);
		} else if (mType == TYPE_APPICON) {
			header.setText("告诉好友");
			shareBtn.setText("确定");
			setPicUrl_Tname_BMP();
			mLink = "http://www.share.example/app";
			mTitle = "分享APP图标了";
			text = "就是这个feel~倍儿爽!用@头像淘淘 把手机图标换成了" + getTname(mTname) + "主题";
		} else if (mType == TYPE_THEME_AVATAR) {
			header.setText("告诉好友");
			shareBtn.setText("确定");
			setPicUrl_Tname_BMP();
			mLink = "http://www.share.example/app";
			mTitle = "分享主题图标了";
		} else {
			bmp = Utils.getLocalAvatar(this, "share_sns", false);
			text = getIntent().getStringExtra(EXTRA_CONTENT);
			tid = getIntent().getIntExtra(EXTRA_TID, -1);
			shareBtn.setText(R.string.share);
			header.setText(R.string.share);
			mLink = getIntent().getStringExtra(EXTRA_LINK);
			mPicUrl = getIntent().getStringExtra(EXTRA_PIC_URL);
			mTitle = getIntent().getStringExtra(EXTRA_TITLE);
		}
		content.setText(text);
		iv.setImageBitmap(bmp);
		iv.setMaskDrawable(getResources().getDrawable(R.drawable.round_mask), null);
		View btn = findViewById(R.id.title_btn);
		btn.setOnClickListener(this);
		// With the edit extra at 0, share() runs immediately and finishes after handing off to
		// WeChat; otherwise the target area is hidden and the user presses the share button.
		if (mType == TYPE_WX_MOMENT || mType == TYPE_WX_FRIEND) {
			if (mEdit == 0)
				share();
			else {
				View view = findViewById(R.id.to_label);
				view.setVisibility(View.INVISIBLE);
				view = findViewById(R.id.to_area);
				view.setVisibility(View.GONE);
			}
		} else {
			cb_weibo = findViewById(R.id.cb_weibo);
			cb_renren = findViewById(R.id.cb_renren);
			cb_qq = findViewById(R.id.cb_qq);
			cb_wx = findViewById(R.id.cb_wx);
			findViewById(R.id.weibo).setOnClickListener(this);
			findViewById(R.id.renren).setOnClickListener(this);
			findViewById(R.id.qq).setOnClickListener(this);
			btnWx = findViewById(R.id.wx);
			btnWx.setOnClickListener(this);
			// The WeChat toggle stays hidden unless the check below shows it.
			btnWx.setVisibility(View.INVISIBLE);

			// Networks already logged in start selected.
			if (Global.weiboLogin())
				cb_weibo.setSelected(true);
			if (Global.gRenren.hasLogin())
				cb_renren.setSelected(true);
			if (Global.gTencentToken != null && Global.gTencentToken.token.isSessionValid())
				cb_qq.setSelected(true);
		}
		if (mType == TYPE_THEME_AVATAR) {
			// mTname was filled by setPicUrl_Tname_BMP above, since the theme type runs it.
			new ShareTextTask().execute(mTname);
		}
		// Only the theme and app-icon types reach this, and they took the branch that found btnWx
		// and cb_wx.
		if ((mType == TYPE_APPICON || mType == TYPE_THEME_AVATAR) && Global.gWeixin.isWXAppInstalled() && Global.gWeixin.isWXAppSupportAPI()) {
			btnWx.setVisibility(View.VISIBLE);
			cb_wx.setSelected(true);
		}
	}
	
	// Loads picture url, theme name and thumbnail for the theme given by the gallery id extra
	private void setPicUrl_Tname_BMP() {
		// Id 1 is a built-in theme with a bundled drawable; any other id is looked up among
		// downloaded themes.
		theme_id = getIntent().getIntExtra(EXTRA_GALLERY_ID, -1);
		if (theme_id == 1){
			mPicUrl = "http://tp.share.example/avatar_theme/preview_img/0001.jpg";
			mTname = "萌宠系列(混)";
			bmp = ((BitmapDrawable)getResources().getDrawable(R.drawable.a0101)).getBitmap();
		} else {
			// Only rows with download_id>0 match, so a theme not yet downloaded leaves mPicUrl and
			// bmp as they were and mTname as "null".
			Cursor c = getContentResolver().query(DBContentProvider.THEME_CONTENT_URI, null, "download_id>0 AND theme_id=" + theme_id, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					String image_url = c.getString(c.getColumnIndex("thumbnail_img"));
					mPicUrl = c.getString(c.getColumnIndex("detail_img"));
					mTname = c.getString(c.getColumnIndex("theme_name"));
					// The thumbnail is loaded off the UI thread and shown when it is in.
					ImageLoader.getInstance().loadImage(image_url, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String uri, View view, Bitmap loaded) {
							// Until this runs, bmp is whatever it held before, so a share sent
							// earlier goes without this thumbnail.
							bmp = loaded;
							((PeopleView) findViewById(R.id.avatar)).setImageBitmap(loaded);
						}
					});
					Log.e(TAG, mPicUrl);
				}
				c.close();
			} 
		}
		// A null theme_name column would otherwise leave mTname null.
		if (mTname == null) 
			mTname = "null";
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause for the analytics session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn:
			finish();
			break;
		case R.id.share_btn:
			share();
			break;
		case R.id.weibo:
			// Deselecting is always allowed; selecting requires a login, otherwise a dialog offers
			// the settings screen.
			if (cb_weibo.isSelected()) {
				cb_weibo.setSelected(false);
			} else {
				if (Global.weiboLogin())
					cb_weibo.setSelected(true);
				else
					share_not_login();
			}
			break;
		case R.id.qq:
			if (cb_qq.isSelected()) {
				cb_qq.setSelected(false);
			} else {
				if (Global.gTencentToken != null && Global.gTencentToken.token.isSessionValid())
					cb_qq.setSelected(true);
				else
					share_not_login();
			}
			break;
		case R.id.renren:
			if (cb_renren.isSelected()) {
				cb_renren.setSelected(false);
			} else {
				if (Global.gRenren.hasLogin())
					cb_renren.setSelected(true);
				else
					share_not_login();
			}
			break;
		// WeChat needs no login check, so this toggles freely.
		case R.id.wx:
			if (cb_wx.isSelected()) {
				cb_wx.setSelected(false);
			} else {
				cb_wx.setSelected(true);
			}
			break;
		}

	}

	void share_not_login() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.dialog_warning_title);
		ab.setMessage(R.string.share_not_login);
		ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The settings screen opens on top; this screen stays open beneath it.
				Intent intent = new Intent(ShareActivity.this, SettingActivity.class);
				ShareActivity.this.startActivity(intent);
			}
		});
		ab.setNegativeButton(android.R.string.cancel, null);
		ab.show();
	}

	void share() {
		// These four types read the toggles, and at least one must be on; with none, an alert
		// shows and nothing is sent.
		if (mType == TYPE_AVATAR || mType == TYPE_SNS || mType == TYPE_THEME_AVATAR || mType == TYPE_APPICON) {
			share_weibo = cb_weibo.isSelected();
			share_renren = cb_renren.isSelected();
			share_qq = cb_qq.isSelected();
			share_wx = cb_wx.isSelected();
			if (!share_renren && !share_weibo && !share_qq && !share_wx) {
				Utils.showAlertDialog(this, R.string.share_no_target);
				return;
			}
			// One analytics event name per type; TYPE_SNS falls to the last case.
			if (mType == TYPE_AVATAR)
				MobclickAgent.onEvent(this, "share");
			else if (mType == TYPE_THEME_AVATAR)
				MobclickAgent.onEvent(this, "shareThemeAvatar");
			else if (mType == TYPE_APPICON)
				MobclickAgent.onEvent(this, "shareAppICON");
			else
				MobclickAgent.onEvent(this, "shareSNS");
			new ShareTask().execute();
		} else {
			// Read on the UI thread so the background work gets a fixed copy.
			final String text = content.getText().toString();
			// The picture is downloaded off the UI thread; WeChat gets the message once it is built.
			new AsyncTask<Void, Void, WXMediaMessage>() {
				@Override
				protected WXMediaMessage doInBackground(Void... params) {
					WXMediaMessage msg = null;
					if (mType == TYPE_WX_FRIEND) {
						// A friend message is a web page with mLink, or an image whose imageUrl is
						// mLink with a thumbnail downloaded from mPicUrl; the title falls back to
						// fixed text.
						if (mWXType == TYPE_APPICON){
							WXWebpageObject web = new WXWebpageObject();
							web.webpageUrl = mLink;

							msg = new WXMediaMessage(web);
						} else if (mWXType == ShareRequest.ShareWXType.WXImageObject) {
							WXImageObject image = new WXImageObject();
							image.imageUrl = mLink;
							msg = new WXMediaMessage(image);
							bmp = Utils.getImage(mPicUrl);
						}
						if (!TextUtils.isEmpty(mTitle))
							msg.title = mTitle;
						else 
							msg.title = "有图有真相";
						msg.description = text;
					} else if (mType == TYPE_WX_MOMENT) {
						if (mWXType == TYPE_APPICON){
							WXWebpageObject web = new WXWebpageObject();
							web.webpageUrl = mLink;

							msg = new WXMediaMessage(web);
						} else if (mWXType == ShareRequest.ShareWXType.WXImageObject) {
							WXImageObject image = new WXImageObject();
							image.imageUrl = mLink;
							// A moment image also carries the raw bytes of mPicUrl, and the user
							// text becomes the title with no description.
							image.imageData = Utils.getImageRawByte(mPicUrl);
							msg = new WXMediaMessage(image);
							bmp = Utils.getImage(mPicUrl);
						}
						msg.title = text;
					}
					// The thumbnail is set from bmp as loaded in onCreate or downloaded above.
					if (bmp != null)
						msg.setThumbImage(bmp);
					return msg;
				}

				@Override
				protected void onPostExecute(WXMediaMessage msg) {
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// Millisecond time keeps transaction ids distinct between requests.
					req.transaction = "share" + System.currentTimeMillis();
					req.message = msg;
					// Moment goes to the timeline; friend goes to a chat session.
					req.scene = mType == TYPE_WX_MOMENT ? SendMessageToWX.Req.WXSceneTimeline
							: SendMessageToWX.Req.WXSceneSession;
					Global.gWeixin.sendReq(req);
					// The screen closes right after handing the request over, without waiting for
					// a reply.
					finish();
				}
			}.execute();
		}
	}

	/**
	 * Runs the server share: onPreExecute captures the context and text and shows a progress
	 * dialog, doInBackground posts the request and sets succ, and onPostExecute adds the WeChat
	 * send and reports the outcome.
	 */
	class ShareTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnClickListener {
		ProgressDialogFragment dialog = null;
		Context mContext = null;
		boolean succ = false;
		String text = null;

		@Override
		protected Void doInBackground(Void... params) {
			JSONObject root = new JSONObject();
			// Used for TYPE_AVATAR; the other types add theme and link fields and switch to the
			// URL from RequestURLs.
			String url = "http://open.share.example/app/v1/share_avatar";
			try {
				root.put("id", uid);
				root.put("content", text);
				if (mType == ShareActivity.TYPE_SNS || mType == TYPE_THEME_AVATAR || mType == TYPE_APPICON) {
					root.put("tid", tid);
					root.put("title", mTitle);
					root.put("msg", content.getText().toString());
					root.put("pic_url", mPicUrl);
					root.put("link", mLink);
					url = RequestURLs.getShareSnsURL(mContext);
				}

				// Only selected networks add a token, under the keys wtoken, rtoken and qtoken.
				if (share_weibo) {
					root.put("wtoken", Global.gWeiboToken.token.getToken());
				}
				if (share_renren) {
					// The token is read from a preferences file keyed by the user id, then from
					// one without the id, and is empty if neither has it.
					String token = getSharedPreferences("renren_sdk_config_2_" + Global.gRenren.getUserId(), MODE_PRIVATE).getString(
							"access_token", "");
					if (TextUtils.isEmpty(token))
						token = getSharedPreferences("renren_sdk_config_2_", MODE_PRIVATE).getString("access_token", "");
					root.put("rtoken", token);
				}
				if (share_qq) {
					root.put("qtoken", Global.gTencentToken.token.getToken());
				}
			} catch (JSONException e) {
			}

			// A JSONException stops further puts but the request is still sent with the fields
			// added so far.
			String result = Utils.doJSONLPost(url, root.toString());
			try {
				// succ turns true when any selected network reports 0; for example weibo 0 and
				// renren 1 gives success. A missing key or non-JSON reply throws and skips the
				// remaining checks, keeping succ as set so far.
				JSONObject rj = new JSONObject(result);
				if (share_weibo) {
					int ans = rj.getInt("weibo");
					if (ans == 0)
						succ = true;
				}
				if (share_renren) {
					int ans = rj.getInt("renren");
					if (ans == 0)
						succ = true;
				}
				if (share_qq) {
					int ans = rj.getInt("qqweibo");
					if (ans == 0)
						succ = true;
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mContext = ShareActivity.this;
			text = content.getText().toString();

			dialog = ProgressDialogFragment.newInstance(getString(R.string.dialog_sharing));
			dialog.show(getSupportFragmentManager(), "dialog");
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// Any exception from dismiss is ignored so the result handling still runs.
				dialog.dismiss();
			} catch (Exception e) {}
			// The toggle is reread here, and the sendReq result is ORed into succ, so a share with
			// only WeChat selected succeeds when WeChat accepts the request.
			if (mType == TYPE_THEME_AVATAR || mType == TYPE_APPICON) {
				share_wx = cb_wx.isSelected();
				if (share_wx) {
					WXWebpageObject web = new WXWebpageObject();
					web.webpageUrl = mLink;

					WXMediaMessage msg = new WXMediaMessage(web);
					msg.title = "如何在5秒内让联系人头像变成炫彩全屏？";
					if (bmp != null)
						msg.setThumbImage(bmp);

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = "share" + System.currentTimeMillis();
					req.message = msg;
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					succ |= Global.gWeixin.sendReq(req);
				}
			}
			if (succ) {
				Toast.makeText(mContext, "已处理", Toast.LENGTH_LONG).show();
				finish();
			} else
				Utils.showAlertDialog(mContext, R.string.share_failed);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			ShareTask.this.cancel(true);
		}
	}
	
	/**
	 * Cuts the name at the first "(": "Cats(mix)" gives "Cats". A "(" at index 0 keeps the whole
	 * name, and null or empty gives "".
	 */
	public String getTname(String tname) {
		String tn = "";
		if (!TextUtils.isEmpty(tname)) {
			int l = tname.indexOf("(");
			if (l > 0)
				tn = tname.substring(0, l);
			else
				tn = tname;
		}
		return tn;
	}
	
	/**
	 * Fetches the two text halves from the server and joins them around the trimmed theme name;
	 * only when both are non-empty do they replace the defaults, which persist in the activity
	 * fields.
	 */
	class ShareTextTask extends AsyncTask<String, Void, Void> {
		private String st1 = null;
		private String st2 = null;
		private String tname = null;
		
		@Override
		protected void onPostExecute(Void result){
			if (!TextUtils.isEmpty(st1) && !TextUtils.isEmpty(st2)){
				share_text_1 = st1;
				share_text_2 = st2;
			} 
			// This runs even when the fetch failed, so the content then uses the default halves.
			tname = getTname(tname);
			String text = share_text_1 + tname + share_text_2;
			content.setText(text);
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(String... params) {
			if (params != null && params.length > 0) {
				tname = params[0];
			}
			StringBuilder sb = new StringBuilder(RequestURLs.getShareTextURL(ShareActivity.this));
			// The query parameter is appended as is, with no separator added here.
			sb.append("type=ThemeAvatarShare");
			
			String url = sb.toString();
			try {
				String json = Utils.getUrl(url);
				// An empty reply leaves both halves null; any exception, such as a missing key, is
				// swallowed, and if only share_text_2 is missing the defaults are kept because
				// both halves are required.
				if (!TextUtils.isEmpty(json)) {
					JSONObject obj = new JSONObject(json);
					st1 = obj.getString("share_text_1");
					st2 = obj.getString("share_text_2");
				}
			} catch (Exception e) {
				
			}
			return null;
		}
		
	}

}
