/*
 * Shows the condition for unlocking a theme and carries out the action that meets it. onCreate
 * reads the lock type, theme id and thumbnail URL from the intent and sets the tip, the button
 * text and the image. A tap on the share button dispatches on the lock type to inviteWeixinFriend,
 * inviteQQFriend, shareWeixin, shareQzone or a download page. The first and third store the share
 * type and theme id in Global and finish at once, while inviteQQFriend and the upload task call
 * Utils.removeLock themselves when their flow ends.
 */
package com.quatetra.avatar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatetra.avatar.task.PostImageAsyncTask;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.ShareWeixinType;
import com.quatetra.constant.UnlockType;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class UnlockThemeActivity extends BaseLoginActivity  implements View.OnClickListener{
	private static final String TAG = UnlockThemeActivity.class.getName();
	public static final String INVITE_TYPE = "invite_type";
	TextView msg;
	View progPanel;
	ImageLoader imgLoader = null;
	
	public static final String EXTRA_LOCK_TYPE = "lock_type";
	public static final String EXTRA_THEME_ID = "theme_id"; 
	public static final String EXTRA_THU_IMG_URL = "thu_img_url";
	private static final String Title = "求帮忙！么么哒~";
	private static final String Title2 = "太好玩了！QQ微信带字、情侣头像原来是这么制作的啊？！";
	private static final String Msg = "超想要这个!快也装一个玩嘛,帮我免费解下锁:)";
	private static final String ImageUrl = "http://tp.app.example/taotao_logo_150.png";
	int lock_type = 0;
	int theme_id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlock_theme);
		
		// Both extras default to 0, and 0 doubles as the missing value: if either one is 0, finish
		// is called.
		lock_type = getIntent().getIntExtra(EXTRA_LOCK_TYPE, 0);
		theme_id = getIntent().getIntExtra(EXTRA_THEME_ID, 0);
		if(lock_type == 0 || theme_id == 0){
			finish();
		}
		progPanel = findViewById(R.id.prog_panel);
		
		String thu_img_url = getIntent().getStringExtra(EXTRA_THU_IMG_URL);
		ImageView iv = (ImageView)findViewById(R.id.image);
		TextView tip = (TextView)findViewById(R.id.tip);
		Button btn = (Button)findViewById(R.id.invite_share);
		btn.setOnClickListener(this);
		View v = findViewById(R.id.back_btn);
		v.setOnClickListener(this);
		
		tip.setText(UnlockType.getTipText(lock_type));
		btn.setText(UnlockType.getBtnText(lock_type));
		
		// lock types from 5 on show a bundled image instead of a remote thumbnail
		if(lock_type >= UnlockType.INSTALL_APP_1){
			switch(lock_type){
			case UnlockType.INSTALL_APP_1:
				iv.setImageResource(R.drawable.mimiapk);
			break;
			}
		}else{
			imgLoader = ImageLoader.getInstance();
			imgLoader.displayImage(thu_img_url, iv, Global.displayOptions);
		}
	}
	
	private void inviteWeixinFriend(){
		if(Global.checkWeixin(this)){
			String url , title, desc;
			Bitmap thumbBitmap;
			MobclickAgent.onEvent(this, "InviteWeixinFriend");
			// The link carries the version name and the stored user id after android_; for
			// example, version 1.2 and id 42 give a query of android_1.2_42.
			url = "http://www.app.example/taotao?android_"+Global.getVersionName(this)+"_"+Global.getTaotaoId(this);
			thumbBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.taotao_logo_150)).getBitmap();
	        title = Title;
	        desc = Msg;
	        // The share type and theme id are written to Global rather than acted on here; this
	        // method records the theme and does not remove its lock.
	        Global.setShareWeixinType(this, ShareWeixinType.ThemeInvite);
	        Global.wxShareWebPage(url, thumbBitmap, title, desc, SendMessageToWX.Req.WXSceneSession);
	        Global.setThemeIdForUnLock(this, theme_id);
	        finish();
		}
	}
	
	private void removeLockAndFinish(){
		Utils.removeLock(this, theme_id);
		
		Utils.showToast(this, "头像包解锁成功");
		finish();
	}
	
	/**
	 * Shows the progress panel and hands a Bundle to mTencent.shareToQQ. The listener hides the
	 * panel, removes the lock and finishes on error, completion and cancel alike, so every outcome
	 * of the share unlocks the theme.
	 */
	private void inviteQQFriend(){
		progPanel.setVisibility(View.VISIBLE);
		IUiListener listener = new IUiListener() {
			@Override
			public void onError(UiError error) {
				progPanel.setVisibility(View.GONE);
				removeLockAndFinish();
			}
			@Override
			public void onComplete(JSONObject response) {
				progPanel.setVisibility(View.GONE);
				removeLockAndFinish();
			}
			@Override
			public void onCancel() {
				progPanel.setVisibility(View.GONE);
				removeLockAndFinish();
			}
		};
		MobclickAgent.onEvent(this, "InviteQQFriend");
		Bundle params = new Bundle();
		params.putString("title", Title);
		params.putString("summary", Msg);
		params.putString("imageUrl", ImageUrl);
		String versionName = Global.getVersionName(this);
		params.putString("targetUrl", "http://www.app.example/taotao?Android_" +versionName);
		params.putString("site", "头像淘淘");
		mTencent.shareToQQ(this, params, listener);
	}
	
	private void shareWeixin(){
		if(Global.checkWeixin(this)){
			String url,  title, desc;
			Bitmap thumbBitmap;
			url = "http://www.app.example/taotao?android_"+Global.getVersionName(this)+"_"+Global.getTaotaoId(this);
	        
	        thumbBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.taotao_logo_150)).getBitmap();
	        // Same flow as inviteWeixinFriend, but with the second title and the timeline scene
	        // instead of a one-to-one chat session.
	        title = Title2;
	        desc = Msg;
	        Global.setShareWeixinType(this, ShareWeixinType.ThemeInvite);
	        Global.wxShareWebPage(url, thumbBitmap, title, desc, SendMessageToWX.Req.WXSceneTimeline);
	        Global.setThemeIdForUnLock(this, theme_id);
	        finish();
		}
	}
	
	private void shareQzone(){
		// Without a login, loginTencent is started and the upload waits for afterLoginTencent,
		// which builds the same task.
		if(Global.qqNotLogin()){
			loginTencent();
		}else{
			new ShareQzoneTask(Utils.getImage(ImageUrl),Title2).execute();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.invite_share:
			switch(lock_type){
			case UnlockType.INVITE_WEIXIN:
				MobclickAgent.onEvent(this, "UNLOCK_INVITE_WEIXIN");
				inviteWeixinFriend();
			break;
			case UnlockType.INVITE_QQ:
				MobclickAgent.onEvent(this, "UNLOCK_INVITE_QQ");
				inviteQQFriend();
			break;
			case UnlockType.SHARE_WEIXIN:
				MobclickAgent.onEvent(this, "UNLOCK_SHARE_WEIXIN");
				shareWeixin();
			break;
			case UnlockType.SHARE_QQ:
				MobclickAgent.onEvent(this, "UNLOCK_SHAR_QQ");
				shareQzone();
			break;
			// Opens the download link with whatever app handles a plain VIEW intent and sets the
			// refresh-online flag; the lock is not removed on this path.
			case UnlockType.INSTALL_APP_1:{
				MobclickAgent.onEvent(this, "UNLOCK_INSTALL_APP_1");
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://download.example/app.apk"));
				startActivity(i);
				Global.setRefreshOnline(this, true);
				finish();
			}
			break;
			}	
		break;
		case R.id.back_btn:
			finish();
		break;
		}
	}
	
	/**
	 * Uploads a bitmap with a message to the share endpoint. PostImageAsyncTask supplies the
	 * connection and upload helpers, which are called in the order getConn, setHttpUrlConnection,
	 * setAttachmentName, writeBitmap, getPostResult. The progress panel is shown before the upload
	 * and hidden after it, on the UI thread.
	 */
	class ShareQzoneTask extends PostImageAsyncTask<Void, Void, Void>{

		Bitmap bmp;
		String msg;
		
		boolean succ = false;
		
		public ShareQzoneTask(Bitmap bmp, String msg){
			this.bmp = bmp;
			this.msg = msg;
		}
		
		@Override
		protected void onPreExecute() {
			progPanel.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progPanel.setVisibility(View.GONE);
			
			// the lock is removed whatever the share result was
			removeLockAndFinish();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			HttpURLConnection conn = null;
			String result;
			// Any exception from here down, such as a failed request or an unparsable reply, is
			// logged and swallowed, and onPostExecute still runs.
			try{
				StringBuilder sb = new StringBuilder("https://open.app.example/taotao/v1/share_show?");
				sb.append("msg=").append(URLEncoder.encode(msg, "utf-8"));
				sb.append("&qtoken=").append(Global.gTencentToken.token.getToken());
				
				String url = sb.toString();
				// Logs the URL only up to the qtoken parameter, so the token itself does not reach
				// the log.
				Log.e(TAG, "url:"+url.substring(0, url.indexOf("&qtoken=")));
				conn = getConn(url);
				setHttpUrlConnection(conn);
				setAttachmentName("bitmap");
				writeBitmap(conn ,bmp);
				result = getPostResult(conn);
				
				Log.e(TAG, "result:"+result);
				
				JSONObject rj = new JSONObject(result);
				// succ becomes true only when the reply holds a qqweibo field equal to 0; a reply
				// without that field leaves succ false.
				if(rj.has("qqweibo")){
					int ans = rj.getInt("qqweibo");
					if(ans == 0){
						succ = true;
					}
				}
			}catch(Exception e){
				Log.e(TAG, "info:"+Log.getStackTraceString(e));
			}finally{
				if(conn != null){
					conn.disconnect();
				}
			}
			
			return null;
		}
	}

	/**
	 * Runs after a login started by shareQzone, and starts the same upload that shareQzone starts
	 * when already logged in.
	 */
	@Override
	protected void afterLoginTencent() {
		new ShareQzoneTask(Utils.getImage(ImageUrl),Title2).execute();
	}
	
}
