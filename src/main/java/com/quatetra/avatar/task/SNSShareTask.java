/*
 * Shares a message and a picture URL as one JSON body. The body carries the access tokens for each
 * service selected in flags and is sent with Utils.doJSONLPost to the URL from RequestURLs. The
 * reply is judged like the bitmap variant: success if any service key equals 0. The listener
 * brackets the work, and a toast or a failure dialog follows.
 */
package com.quatetra.avatar.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.RequestURLs;
import com.quatetra.constant.ShareSnsType;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSShareTask extends AsyncTask<Void, Void, Void> {

		private static final String TAG = SNSShareTask.class.getSimpleName();

		/**
		 * Callbacks both share tasks fire on the UI thread around the background work.
		 */
		public interface SNSShareListener {
			 public void onPreExecute();
			 public void onPostExecute();
		}
		
		Context mContext = null;
		SNSShareListener listener;
		public SNSShareTask(Context context, int flags, String msg, String pic_url, SNSShareListener listener) {
			mContext = context;
			this.flags = flags;
			this.msg = msg;
			this.pic_url = pic_url;
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			listener.onPreExecute();
		}

		boolean succ = false;
		int flags = 0;
		String msg;
		String pic_url;
		@Override
		protected Void doInBackground(Void... params) {
			JSONObject root = new JSONObject();
			String url = RequestURLs.getShareSnsURL(mContext);
			// A JSONException is only logged, and the body built so far is still posted.
			try{
			root.put("msg",msg);
			root.put("pic_url", pic_url);
			if(ShareSnsType.hasWeibo(flags)){
				root.put("wtoken", Global.gWeiboToken.token.getToken());
			}
			if(ShareSnsType.hasRenren(flags)){
				// Same token lookup as elsewhere: the user-specific preference file, then the
				// unsuffixed one, then an empty string.
				SharedPreferences sp =  mContext.getSharedPreferences("renren_sdk_config_2_"+Global.gRenren.getUserId(), Context.MODE_PRIVATE);
				String token = sp.getString("access_token", "");
				if(TextUtils.isEmpty(token))
					token = mContext.getSharedPreferences("renren_sdk_config_2_", Context.MODE_PRIVATE).getString("access_token", "");
				root.put("rtoken", token);
			}
			if(ShareSnsType.hasQQ(flags)){
				root.put("qtoken", Global.gTencentToken.token.getToken());
			}
			} catch (JSONException e){
				Log.e(TAG, "info"+Log.getStackTraceString(e));
			}
			final String result = Utils.doJSONLPost(url, root.toString());
			try {
				// A null or non-JSON reply throws here and is caught, leaving succ false.
				JSONObject rj = new JSONObject(result);
				// Any listed key equal to 0 marks success; other values or missing keys are
				// skipped.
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
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Listener first, then a toast on success or the share_failed dialog.
			listener.onPostExecute();
			if(succ){
				Utils.showToast(mContext, "分享成功");
			} else {
				Utils.showAlertDialog(mContext, R.string.share_failed);
			}
		}

	}
