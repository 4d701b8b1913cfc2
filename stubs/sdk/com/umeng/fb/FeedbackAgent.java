// Stand-in for Umeng feedback (com.umeng.fb.FeedbackAgent). No network and no feedback screen
// here: the user's contact info is kept in the prefs "umeng_feedback" (key "contact", a JSON
// object); sync and the request to open the feedback screen are logged.
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackAgent {
	private static final String TAG = "FeedbackAgent";
	private final SharedPreferences mPrefs;

	public FeedbackAgent(Context context) {
		mPrefs = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
	}

	public void sync() {
		Log.i(TAG, "sync: no feedback replies on this host");
	}

	public UserInfo getUserInfo() {
		String json = mPrefs.getString("contact", null);
		if (json == null)
			return null;
		UserInfo info = new UserInfo();
		Map<String, String> contact = new HashMap<String, String>();
		try {
			JSONObject o = new JSONObject(json);
			for (Iterator<String> it = o.keys(); it.hasNext();) {
				String k = it.next();
				contact.put(k, o.optString(k));
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad stored contact", e);
		}
		info.setContact(contact);
		return info;
	}

	public void setUserInfo(UserInfo info) {
		mPrefs.edit().putString("contact", new JSONObject(info.getContact()).toString()).commit();
	}

	public void startFeedbackActivity() {
		Log.i(TAG, "feedback screen asked for; contact " + mPrefs.getString("contact", null));
	}
}
