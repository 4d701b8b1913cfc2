/*
 * Sends a like for one feed to the server on a background thread and hands the comment the server
 * created back on the UI thread. doInBackground builds a GET URL from tid and fid, parses the JSON
 * reply and fills name, avatar, crtime and cid. onPostExecute passes them to the listener only
 * when the whole parse succeeded and a listener was given.
 */
package com.quatetra.avatar.feed;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.quatetra.avatar.utils.Utils;

import org.json.JSONObject;

public class AddLikesTask extends AsyncTask<Void, Void, Void>{

	
	String tid;
	int fid;
	
	/**
	 * Set to true only after the comment's crtime and id are read, so any exception or a result
	 * other than "ok" leaves it false and the listener is never called.
	 */
	boolean succ = false;
	AddLikesListener mListener = null;

	String name, avatar,crtime;
	int cid;
	
	public interface AddLikesListener{
		public abstract void onPostExecute(String name, String avatar,String crtime, int cid);
	}
	
	public AddLikesTask(String tid, int fid){
		this.tid = tid;
		this.fid = fid;
	}
	
	public AddLikesTask(String tid, int fid, AddLikesListener listener){
		this(tid, fid);
		mListener = listener;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		try{
			String url = "https://open.feedapp.example/feed_show/v2" + "/add_likes?";
			url += "tid=" + tid;
			url += "&fid=" + fid;
			
			String res = Utils.getUrl(url);
			Log.e("AddLikesTask", " res:" + res);
			if(!TextUtils.isEmpty(res)){
				JSONObject json = new JSONObject(res);
				if(json.has("result") && json.getString("result").equals("ok")){
					// name and avatar are optional in the reply and reach the listener as null
					// when absent.
					if(json.has("name")){
						name = json.getString("name");
					}
					if(json.has("avatar")){
						avatar = json.getString("avatar");
					}
					// The comment object is required: getJSONObject throws if it is missing, the
					// catch swallows it, and succ stays false.
					JSONObject comment = json.getJSONObject("comment");
					crtime = comment.getString("crtime");
					cid = comment.getInt("id");
					succ = true;
				}
			}
			
			
		}catch(Exception ex){
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(succ && mListener != null){
			mListener.onPostExecute(name, avatar, crtime,cid);
		}
	}

}
