/*
 * Uploads a bitmap to be set as the user's avatar on a remote service. The progress panel is shown
 * before the upload and hidden after it. The upload is authorised with an access token found
 * through the same preference-file fallback used by the share tasks. Success needs a JSON reply
 * whose "result" is 1, and the outcome is shown as a toast.
 */
package com.quatetra.avatar.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.RequestURLs;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SetRenrenAvatarTask extends PostImageAsyncTask<Void, Void, Void> {

		Context mContext;
		View mProgPanel;

		public SetRenrenAvatarTask(Bitmap b, Context context, View progPanel) {
			bmp = b;
			mContext = context;
			mProgPanel = progPanel;
		}

		boolean succ = false;
		Bitmap bmp = null;
		@Override
		protected Void doInBackground(Void... params) {
			// A null bitmap skips the request, so the failure toast is shown.
			if (bmp != null) {
				HttpURLConnection conn = null;
				try {
					SharedPreferences sp =  mContext.getSharedPreferences("renren_sdk_config_2_"+Global.gRenren.getUserId(), Context.MODE_PRIVATE);
					String token = sp.getString("access_token", "");
					if(TextUtils.isEmpty(token))
						token = mContext.getSharedPreferences("renren_sdk_config_2_", Context.MODE_PRIVATE).getString("access_token", "");
					// Without a token no connection is opened and succ stays false.
					if(TextUtils.isEmpty(token)) return null;
					StringBuilder sbURL = new StringBuilder(RequestURLs.getSetRenrenAvatarURL(mContext));
					// Parameters are appended with no separator, so the base URL from RequestURLs
					// must already end where parameters begin.
					sbURL.append("imei="+Global.IMEI+"&rtoken="+token);
					
					conn = getConn(sbURL.toString());
					setHttpUrlConnection(conn);
					writeBitmap(conn, bmp);
					final String result = getPostResult(conn);
					if(result != null){
						JSONObject root = new JSONObject(result);
						if(root.has("result")){
							int res = root.getInt("result");
							// Only a result of exactly 1 counts; any other value, a missing key or
							// a null reply leaves the failure message.
							if(res == 1)
								succ = true;
						}
					}
				} catch (Exception e){
					// failures leave succ false
				} finally{
				    if (conn != null)
				    	conn.disconnect();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// The panel is hidden before the toast on every outcome, undoing onPreExecute.
			mProgPanel.setVisibility(View.GONE);
			String msg = "设置人人头像失败";
			if(succ){
				msg = "设置人人头像成功";
			}
			Utils.showToast(mContext, msg);
		}
		@Override
		protected void onPreExecute() {
			mProgPanel.setVisibility(View.VISIBLE);
		}

	}
