/*
 * Syncs account settings with the server in the background. doInBackground builds a query from the
 * phone number, IMEI, stored user id and an optional switch value, and fetches it with
 * Utils.getUrl. It then copies the fields of the JSON reply into Global and downloads the avatar
 * image when none is stored locally.
 */
package com.quatetra.avatar;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.RequestURLs;

import java.net.URLEncoder;

import org.json.JSONObject;

public class UpdateInfoTask extends AsyncTask<Void, Void, Void>{

	private static final String TAG = UpdateInfoTask.class.getSimpleName();
	Context mContext = null;
	/**
	 * -1 means no switch parameter is sent; the two shorter constructors both pass -1.
	 */
	int mSwitch = -1;
	
	public UpdateInfoTask(Context context, int iSwitch){
		mContext = context;
		mSwitch = iSwitch;
	}
	
	public UpdateInfoTask(Context context){
		this(context, -1);
	}
	
	/**
	 * When true, the server's sup_cnt is not written to Global.
	 */
	boolean init = false;
	
	public UpdateInfoTask(Context context, boolean init){
		this(context, -1);
		this.init = init;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		StringBuilder sb = new StringBuilder(RequestURLs.getAvatarSwitchURL(mContext));
		sb.append("phone=");
		String phone = Utils.getPhoneNum(mContext);
		if(phone != null){
			phone = URLEncoder.encode(phone);
		}else{
			phone = "";
		}
		sb.append(phone);
		sb.append("&imei=").append(Global.IMEI);
		sb.append("&u_a_id=").append(Global.getTaotaoId(mContext));
		if(mSwitch > -1){
			sb.append("&switch=").append(mSwitch);
		}
		String url = sb.toString();
		Log.e("url", "u:"+url);
		response = Utils.getUrl(url);
		int id;
		int sup_cnt;
		
		if(response != null){
			JSONObject root;
			try {
				// id, sup_cnt and switch are required: a missing one throws before any setting is
				// saved. A missing avatar_url throws only after the earlier settings are stored.
				root = new JSONObject(response);
				id = root.getInt("id");
				sup_cnt = root.getInt("sup_cnt");
				int iSwitch = root.getInt("switch");
				int importCnt = 0;
				if(root.has("import_cnt")){
					importCnt = root.getInt("import_cnt");
				}
				
				if(root.has("valid")){
					int valid = root.getInt("valid");
					Global.setPhoneValid(mContext, valid);
				}
				
				// The import count is only raised here: a reply of 3 with 5 stored leaves 5.
				if(importCnt > Global.getImportCnt(mContext)){
					Global.setImportCnt(mContext, importCnt);
				}
				
				if(iSwitch == 0){
					Global.setShowShare(mContext, false);
				}else{
					Global.setShowShare(mContext, true);
				}
				// Only a positive id replaces the stored one.
				if(id >0){
					Global.setTaotaoId(mContext, id);
				}
				
				if(!init){
					Global.setSupCnt(mContext, sup_cnt);
				}
				
				String avatar_url = root.getString("avatar_url");
				if(!TextUtils.isEmpty(avatar_url) && !Utils.hasMyAvatar(mContext)){
					byte[] data = Utils.getImageRawByte(avatar_url);
					Utils.storeFile(mContext, data, "myavatar");
				}
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}		
		return null;
	}

	
	String response = null;
	
}
