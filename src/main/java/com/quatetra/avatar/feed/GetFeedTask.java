package com.quatetra.avatar.feed;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.quatetra.avatar.utils.Utils;
import com.quatetra.model.CommentItem;

import org.json.JSONObject;

/**
 * Fetches the feed item a comment belongs to (get_feed by its fid) and hands its JSON, or null
 * on any failure, to the listener on the UI thread together with the comment.
 */
public class GetFeedTask extends AsyncTask<Void, Void, Void> {

	public interface GetFeedListener {
		public void onPostExecute(String json, CommentItem commentItem);
	}

	CommentItem mComment;
	GetFeedListener mListener;
	String feed;

	public GetFeedTask(CommentItem ci, GetFeedListener listener) {
		mComment = ci;
		mListener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			String url = "https://open.feedapp.example/feed_show/v1" + "/get_feed?";
			url += "fid=" + mComment.fid;
			String res = Utils.getUrl(url);
			if (!TextUtils.isEmpty(res)) {
				JSONObject json = new JSONObject(res);
				if (json.has("result") && json.getString("result").equals("ok")) {
					feed = json.getJSONObject("feed").toString();
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		mListener.onPostExecute(feed, mComment);
	}
}
