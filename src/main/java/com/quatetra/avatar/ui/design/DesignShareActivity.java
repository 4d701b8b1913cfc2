/*
 * Lets the user add a caption and post the composed bitmap from Global.designMixBmp to a feed
 * service and to the linked social accounts they select. Selection lives in each view's selected
 * flag. The feed toggle starts on, and each social toggle starts on only when that account is
 * logged in. Tapping a logged-out account starts its login instead, and the afterLogin callbacks
 * then select it. The send button packs the social toggles into a bit mask and runs PublicTask,
 * which posts up to two uploads in the background. It opens DesignShareMoreActivity if either
 * upload reports success. A local broadcast carrying extra_finish closes the screen.
 */
package com.quatetra.avatar.ui.design;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatetra.avatar.BaseLoginActivity;
import com.quatetra.avatar.R;
import com.quatetra.avatar.task.PostImageAsyncTask;
import com.quatetra.avatar.task.SNSShareTask;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.ShareSnsType;
import com.umeng.analytics.MobclickAgent;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class DesignShareActivity extends BaseLoginActivity implements View.OnClickListener, TextWatcher {
	
	private final String TAG = DesignShareActivity.class.getSimpleName();

	public View title_btn;
	
	View mShareToShow, mShareToRenren, mShareToQQ, mShareToWeibo;
	
	/**
	 * These ids are wired to this activity's onClick in onCreate.
	 */
	int[] btnIds = {R.id.shareToQQ, R.id.shareToRenren, R.id.shareToWeibo};
	
	View mProgPanel;
	EditText mEditText;
	TextView mWordCnt;
	Bitmap mixBMP;
	/**
	 * Only drives the remaining-count label; this code does not stop the text from growing past
	 * it.
	 */
	final int WORD_MAX_LIMITED = 120;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only reacts while the activity
	 * is alive.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean finish = intent.getBooleanExtra("extra_finish", false);
			if (finish)
				finish();
		}
	};
	
	SNSShareTask.SNSShareListener listener = new SNSShareTask.SNSShareListener() {

		@Override
		public void onPreExecute() {
			mProgPanel.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPostExecute() {
			mProgPanel.setVisibility(View.GONE);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_design_share);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.quatetra.avatar.action_finish"));
		mixBMP = Global.designMixBmp;
		mWordCnt = (TextView) findViewById(R.id.word_cnt);
		mEditText = (EditText) findViewById(R.id.share_content);
		mEditText.addTextChangedListener(this);
		View btn = findViewById(R.id.back_btn);
		btn.setOnClickListener(this);
		title_btn = findViewById(R.id.title_btn);
		title_btn.setOnClickListener(this);
		mShareToQQ = findViewById(R.id.shareToQQ);
		mShareToRenren = findViewById(R.id.shareToRenren);
		mShareToShow = findViewById(R.id.shareToShow);
		mShareToWeibo = findViewById(R.id.shareToWeibo);
		// The feed toggle is on regardless of login, while each social toggle mirrors whether its
		// account is logged in.
		mShareToShow.setSelected(true);
		if (!Global.renrenNotLogin())
			mShareToRenren.setSelected(true);
		if (!Global.qqNotLogin())
			mShareToQQ.setSelected(true);
		if (!Global.weiboNotLogin())
			mShareToWeibo.setSelected(true);
		
		ImageView iv = (ImageView) findViewById(R.id.image);
		iv.setImageBitmap(mixBMP);
		mProgPanel = findViewById(R.id.prog_panel);
		for (int rid : btnIds) {
			findViewById(rid).setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back_btn:
			finish();
			break;
			
		case R.id.title_btn:
			int flags = buildShareFlags();
			
			String msg = mEditText.getText().toString();
			// An empty caption is replaced with default text, so the request always carries a
			// description.
			if (TextUtils.isEmpty(msg))
				msg = "分享头像";
			
			if (!TextUtils.isEmpty(msg)) {
				String show_uid = Global.getShowUid(this);
				// The send button is disabled in PublicTask.onPreExecute, which blocks repeated
				// sends until onPostExecute re-enables it.
				new PublicTask(this, flags, msg, show_uid, mixBMP, listener).execute();
			}
			break;
		case R.id.shareToShow:
			v.setSelected(!v.isSelected());
			break;
		case R.id.shareToQQ:
			if (Global.qqNotLogin()) {
				loginTencent();
			} else {
				v.setSelected(!v.isSelected());
			}
			break;
		case R.id.shareToWeibo:
			if (Global.weiboNotLogin()) {
				loginWeibo();
			} else {
				v.setSelected(!v.isSelected());
			}
			break;
		case R.id.shareToRenren:
			if (Global.renrenNotLogin()) {
				loginRenren();
			} else {
				v.setSelected(!v.isSelected());
			}
			break;
		}
	}
	
	/**
	 * The feed toggle is not part of the mask; doInBackground checks it separately. For example,
	 * Weibo and QQ selected gives shareWeibo | shareQQ, while nothing selected gives 0, which
	 * skips the social upload.
	 */
	private int buildShareFlags() {
		int flags = 0;
		if (mShareToWeibo.isSelected())
			flags |= ShareSnsType.shareWeibo;
		if (mShareToQQ.isSelected())
			flags |= ShareSnsType.shareQQ;
		if (mShareToRenren.isSelected())
			flags |= ShareSnsType.shareRenren;
		
		return flags;
	}
	
	@Override
	protected void afterLoginTencent() {
		mShareToQQ.setSelected(true);
	}
	
	@Override
	protected void afterLoginWeibo() {
		mShareToWeibo.setSelected(true);
	}

	@Override
	protected void afterLoginRenren() {
		mShareToRenren.setSelected(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		if (s != null) {
			String text = s.toString();
			int len = text.length();
			// For example, 130 characters gives 120 - 130 = -10, which is clamped so the label
			// reads 0字.
			int restLEN = WORD_MAX_LIMITED - len;
			if (restLEN < 0) {
				restLEN = 0;
			}
			mWordCnt.setText(restLEN + "字");
		}
	}

	/**
	 * Performs the uploads one after another on the background thread. succ becomes true if either
	 * upload succeeds, and onPostExecute reads it after both have finished.
	 */
	class PublicTask extends PostImageAsyncTask<Void, Void, Void> {

		Context mContext = null;
		String msg, tid;
		Bitmap bmp;
		boolean succ = false;
		
		int flags = 0;
		SNSShareTask.SNSShareListener listener;
		public PublicTask(Context context, int shareFlags, String msg, String tid, Bitmap bmp, SNSShareTask.SNSShareListener listener) {
			this.msg = msg;
			this.tid = tid;
			this.bmp = bmp;
			mContext = context;
			flags = shareFlags;
			this.listener = listener;
		}
		
		@Override
		protected void onPreExecute() {
			mProgPanel.setVisibility(View.VISIBLE);
			title_btn.setEnabled(false);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mProgPanel.setVisibility(View.GONE);
			title_btn.setEnabled(true);
			if (succ) {	
				startActivity(new Intent(DesignShareActivity.this, DesignShareMoreActivity.class));
			} else {
				Utils.showToast(DesignShareActivity.this, "分享到拍秀失败");
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// A null caption or bitmap skips both uploads, leaving succ false so the failure toast
			// appears.
			if (msg != null && bmp != null) {
				/**
				 * 分享到拍秀
				 */
				if (mShareToShow.isSelected()) {
					HttpURLConnection conn = null;
					try {
						String url = "http://open.example/feed_show/v1/add_feed?tid=" + tid + "&description=" + URLEncoder.encode(msg, "utf-8");
						Log.e(TAG, "url:"+url);
						// Steps run in a fixed order: open the connection, configure it, name the
						// multipart field, write the bitmap, then read the response. The field
						// name here is "pic", whereas the social upload uses "bitmap".
						conn = getConn(url);
						setHttpUrlConnection(conn);
						setAttachmentName("pic");
						writeBitmap(conn, bmp);
						String result = getPostResult(conn);
						Log.e(TAG, "result:"+result);
						if (!TextUtils.isEmpty(result)) {
							JSONObject obj = new JSONObject(result);
							// Success requires a JSON body whose "result" string equals "ok"; an
							// empty body or any other value leaves succ as it was.
							if (obj.has("result") && obj.getString("result").equals("ok")) {
								succ = true;
							}
						}
					} catch (Exception ex) {
						// Failures are only logged, so the user sees the generic failure toast
						// unless the other upload succeeds.
						Log.e(TAG, "info" + Log.getStackTraceString(ex));
					} finally {
						if (conn != null)
							conn.disconnect();
					}
				}
				
				/**
				 * 分享到圈子
				 */
				if (flags > 0) {
					// Runs only when at least one social bit is set; since the bits are ORed onto
					// zero, any selection makes flags positive.
					HttpURLConnection conn = null;
					try {
						StringBuilder sb = new StringBuilder("https://open.example/taotao/v1/share_show?");
						
						sb.append("msg=").append(URLEncoder.encode(msg, "utf-8"));
						
						
						if (ShareSnsType.hasWeibo(flags)) {
							// Only the tokens for accounts present in the mask are appended as
							// query parameters.
							sb.append("&wtoken=").append(Global.gWeiboToken.token.getToken());
						}
						
						if (ShareSnsType.hasRenren(flags)) {
							// Reads the token from the user-scoped preferences file first and
							// falls back to the unscoped file; if both are empty, an empty rtoken
							// is still sent.
							String token = mContext.getSharedPreferences("renren_sdk_config_2_" + Global.gRenren.getUserId(), Context.MODE_PRIVATE).getString("access_token", "");
							if (TextUtils.isEmpty(token)) {
								token = mContext.getSharedPreferences("renren_sdk_config_2_", Context.MODE_PRIVATE).getString("access_token", "");
							}
							sb.append("&rtoken=").append(token);
						}
						
						if (ShareSnsType.hasQQ(flags)) {
							sb.append("&qtoken=").append(Global.gTencentToken.token.getToken());
						}
						
						String url = sb.toString();
						// 地址中带有访问令牌，日志里只记录分享标记
						Log.e(TAG, "share flags:" + flags);
						conn = getConn(url);
						setHttpUrlConnection(conn);
						setAttachmentName("bitmap");
						writeBitmap(conn, bmp);
						String result = getPostResult(conn);
						Log.e(TAG, "result:" + result);
						// Unlike the feed upload, there is no empty check here, so an empty or
						// non-JSON body throws and is caught below with succ unchanged.
						JSONObject rj = new JSONObject(result);
						String[] keys = new String[] {
							"weibo", 
							"renren", 
							"qqweibo",
						};
						// 任一平台返回 0 即视为分享成功
						for (String key : keys) {
							if (rj.has(key)) {
								int ans = rj.getInt(key);
								if (ans == 0) {
									succ = true;
									break;
								}
							}
						}
					} catch (Exception ex) {
						Log.e(TAG, "info" + Log.getStackTraceString(ex));
					} finally {
						if (conn != null)
							conn.disconnect();
					}
				}
			}
			// The outcome reaches the UI thread only through succ, because the task returns no
			// value.
			return null;
		}
		
	}

}
