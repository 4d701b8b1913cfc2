/*
 * Shares a message together with an uploaded bitmap. The message and the access tokens for each
 * service selected in flags go into the query string. The reply is read as JSON, and the task
 * counts as a success when any of the three service keys equals 0. The listener is told before and
 * after the work, and the user then sees a toast or a failure dialog.
 */
package com.quatetra.avatar.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.ShareSnsType;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SNSShareShowTask extends PostImageAsyncTask<Void, Void, Void> {

	private static final String TAG = SNSShareShowTask.class.getSimpleName();
	Context mContext = null;
	Bitmap bmp;
	SNSShareTask.SNSShareListener listener;
	public SNSShareShowTask(Context context, int flags, String msg, Bitmap bmp, SNSShareTask.SNSShareListener listener) {
		mContext = context;
		this.flags = flags;
		this.msg = msg;
		this.bmp = bmp;
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The listener is notified first on every outcome, then the result is shown.
		listener.onPostExecute();
		if(succ){
			Utils.showToast(mContext, "分享成功");
		} else {
			Utils.showAlertDialog(mContext, R.string.share_failed);
		}
	}
	@Override
	protected void onPreExecute() {
		listener.onPreExecute();
	}
	boolean succ = false;
	int flags = 0;
	String msg;
	@Override
	protected Void doInBackground(Void... params) {
		
		// The message is URL-encoded as UTF-8 and the tokens are appended as they stand; if
		// building throws, it is logged and the partly built URL is still used.
		StringBuilder sb = new StringBuilder("https://open.example/taotao/v1/share_show");
		sb.append("?");
		try{
		sb.append("msg=").append(URLEncoder.encode(msg, "utf-8"));
		if(ShareSnsType.hasWeibo(flags)){
			sb.append("&wtoken=");
			sb.append(Global.gWeiboToken.token.getToken());
		}
		if(ShareSnsType.hasRenren(flags)){
			// Looks up the user-specific preference file first, then the unsuffixed one, ending
			// with an empty string if neither holds a token.
			SharedPreferences sp =  mContext.getSharedPreferences("renren_sdk_config_2_"+Global.gRenren.getUserId(), Context.MODE_PRIVATE);
			String token = sp.getString("access_token", "");
			if(TextUtils.isEmpty(token))
				token = mContext.getSharedPreferences("renren_sdk_config_2_", Context.MODE_PRIVATE).getString("access_token", "");
			sb.append("&rtoken=");
			sb.append(token);
		}
		if(ShareSnsType.hasQQ(flags)){
			sb.append("&qtoken=");
			sb.append(Global.gTencentToken.token.getToken());
		}
		} catch (Exception e){
			Log.e(TAG, "info"+Log.getStackTraceString(e));
		}
		final String url = sb.toString();
		HttpURLConnection conn = null;
		try {
			// The connection is configured before the image is written, and the reply is read only
			// after the body has been sent.
			conn = getConn(url);
			setHttpUrlConnection(conn);
			writeBitmap(conn, bmp);
			final String result = getPostResult(conn);
			JSONObject rj = new JSONObject(result);
			// A key that is absent is ignored; {"weibo":1,"renren":0} counts as success, and the
			// first 0 found stops the scan.
			for (String key : new String[]{"weibo","renren","qqweibo"}) {
				if(rj.has(key)){
					int ans = rj.getInt(key);
					if(ans == 0){
						succ = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "info"+Log.getStackTraceString(e));
		} finally{
		    // Disconnects on both the success and the failure path.
		    if (conn != null)
		    	conn.disconnect();
		}
		
		return null;
	}

}
