/*
 * doInBackground reads every named contact, groups the contacts by display name and sends the
 * distinct names in one request. It then goes through the returned friends in order. Each friend
 * is queued for the listener and its avatar is downloaded once. Every contact with the same name
 * gets a match row and, if there are image bytes, a new photo. onProgressUpdate empties the queue
 * on the UI thread before it reports progress, which goes 5, 20, then up to 100.
 */
package com.quatetra.avatar.task;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.quatetra.avatar.BasePeople;
import com.quatetra.avatar.DBContentProvider;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.model.PublishStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports SNS friends' avatars for type 1 (Weibo), 2 (QQ) or 4 (Renren): the contacts' names go
 * to the backend's match endpoint with the network's uid and token; each friend it returns is
 * recorded in the match table against the contacts of that name, whose photo becomes the
 * friend's avatar. Progress and each person set are published to the listener. error: 0 done,
 * 1 cancelled, 2 no answer from the backend.
 */
public class ImportAvatarTask extends AsyncTask<Void, PublishStatus, Void> {

	public static final String TAG = "ImportAvatarTask";

	public interface LoaderListener {
		public void onProgressUpdate(PublishStatus status, String gridMsg);
		public void onPostExecute(int result, String msg, String gridMsg, int setAmount, int warn);
		public void onNewBasePeople(BasePeople p);
	}

	/**
	 * One named contact; lookupKey is the key that match table rows are found by.
	 */
	static class Contact {
		long id;
		String lookupKey;
	}

	Context mContext;
	ContentResolver cr;
	int mType;
	LoaderListener mListener;
	PublishStatus status = new PublishStatus();
	PublishStatus.PeopleWithAvatar peopleToAdd = null;
	int contactsAmount = 0;
	int setAmount = 0;
	int error = 0;
	String TEL, Ver, Channel;
	/** Friends found, handed to the listener on the UI thread with the next progress. */
	final LinkedList<BasePeople> newPeople = new LinkedList<BasePeople>();

	public ImportAvatarTask(Context context, int type, LoaderListener listener) {
		mContext = context;
		cr = context.getContentResolver();
		mType = type;
		mListener = listener;
	}

	void getDeviceInfo() {
		TEL = Utils.getPhoneNum(mContext);
		Channel = Utils.getChannel(mContext);
		try {
			Ver = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	protected String getProgressText() {
		return "已设置好友头像" + setAmount + "个";
	}

	/**
	 * Weibo and QQ take the uid and token from the saved tokens, and QQ also sends its openid.
	 * Renren reads the access token from the SDK's per-user preferences and falls back to the
	 * preferences file without a user id. Any other type sends only type and imei.
	 */
	String getMatchURL() {
		StringBuilder sb = new StringBuilder("https://open.avatar-app.example/taotao/v1/match?type=").append(mType);
		if (mType == BasePeople.TYPE_WEIBO) {
			sb.append("&uid=").append(Global.gWeiboToken.uid);
			sb.append("&token=").append(Global.gWeiboToken.token.getToken());
		} else if (mType == BasePeople.TYPE_QQ) {
			sb.append("&openid=").append(Global.gTencentToken.openid);
			sb.append("&uid=").append(Global.gTencentToken.uid);
			sb.append("&token=").append(Global.gTencentToken.token.getToken());
		} else if (mType == BasePeople.TYPE_RENREN) {
			String token = mContext.getSharedPreferences("renren_sdk_config_2_" + Global.gRenren.getUserId(),
					Context.MODE_PRIVATE).getString("access_token", "");
			if (TextUtils.isEmpty(token)) {
				token = mContext.getSharedPreferences("renren_sdk_config_2_", Context.MODE_PRIVATE).getString("access_token", "");
			}
			sb.append("&uid=").append(Global.gRenren.getUserId());
			sb.append("&token=").append(token);
		}
		sb.append("&imei=").append(Global.IMEI);
		return sb.toString();
	}

	@Override
	protected Void doInBackground(Void... params) {
		getDeviceInfo();
		status.progress = 5;
		status.text = "正在读取联系人";
		publishProgress(status);

		// Several contacts can share a name. Each distinct name goes into names once, when its
		// list is first created, while contactsAmount counts every contact.
		HashMap<String, List<Contact>> contactsByName = new HashMap<String, List<Contact>>();
		JSONArray names = new JSONArray();
		Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.LOOKUP_KEY }, null, null, null);
		contactsAmount = 0;
		if (c != null) {
			while (c.moveToNext()) {
				String name = c.getString(1);
				// A contact without a name cannot be matched by name, so it is neither sent nor
				// counted.
				if (TextUtils.isEmpty(name)) {
					continue;
				}
				Contact contact = new Contact();
				contact.id = c.getLong(0);
				contact.lookupKey = c.getString(2);
				List<Contact> same = contactsByName.get(name);
				if (same == null) {
					same = new ArrayList<Contact>();
					contactsByName.put(name, same);
					names.put(name);
				}
				same.add(contact);
				contactsAmount++;
			}
			c.close();
		}
		if (isCancelled()) {
			error = 1;
			return null;
		}
		status.progress = 20;
		status.text = "正在匹配好友";
		publishProgress(status);

		// With no named contacts, no request is made; the empty array skips the loop, so the task
		// finishes with error 0 and nothing set.
		String resp = contactsAmount > 0 ? Utils.doJSONLPost(getMatchURL(), names.toString()) : "[]";
		if (TextUtils.isEmpty(resp)) {
			error = 2;
			return null;
		}
		// Column prefix in the match table for this network, giving for example weibo_id and
		// weibo_nick; any type other than 1 or 2 uses renren.
		String idColumn = mType == BasePeople.TYPE_WEIBO ? "weibo" : mType == BasePeople.TYPE_QQ ? "qq" : "renren";
		try {
			JSONArray ja = new JSONArray(resp);
			for (int i = 0; i < ja.length(); i++) {
				if (isCancelled()) {
					error = 1;
					return null;
				}
				JSONObject jo = ja.getJSONObject(i);
				BasePeople friend = new BasePeople();
				friend.type = mType;
				friend.uid = jo.getString("uid");
				friend.name = jo.getString("name");
				friend.url = jo.optString("avatar");
				// Locked because onProgressUpdate empties this same list on the UI thread.
				synchronized (newPeople) {
					newPeople.add(friend);
				}
				// Downloaded once per friend and shared by every contact of that name. Without an
				// avatar URL, the match rows are still written but no photo is set.
				byte[] data = TextUtils.isEmpty(friend.url) ? null : Utils.getImageRawByte(friend.url);
				List<Contact> same = contactsByName.get(friend.name);
				if (same != null) {
					for (Contact contact : same) {
						ContentValues values = new ContentValues();
						values.put(idColumn + "_id", friend.uid);
						values.put(idColumn + "_nick", friend.name);
						// Updates the contact's row by lookupKey, changing only this network's
						// columns; if no row exists, it inserts one with the contact id and
						// lookupKey.
						if (cr.update(DBContentProvider.MATCH_CONTENT_URI, values, "lookupKey=?", new String[] { contact.lookupKey }) <= 0) {
							values.put("contact_id", contact.id);
							values.put("lookupKey", contact.lookupKey);
							cr.insert(DBContentProvider.MATCH_CONTENT_URI, values);
						}
						long rId = Utils.getRawContactId(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id));
						if (data != null && data.length > 4 && rId >= 0) {
							Utils.savePhotoToContacts(cr, rId, data, null);
							// Counts contacts given a photo, not friends: one friend who matches
							// two contacts adds 2.
							setAmount++;
							peopleToAdd = new PublishStatus.PeopleWithAvatar();
							peopleToAdd.name = friend.name;
							peopleToAdd.id = contact.id;
							peopleToAdd.photo_id = Utils.getPhotoIdFromContact(cr, contact.id);
							// With 4 friends the first reports 20 + 80/4 = 40 and the last 100;
							// with 3 friends, integer division gives 46, 73 and 100.
							publishPeople(20 + (i + 1) * 80 / ja.length(), peopleToAdd);
						}
					}
				}
				// progress, and the friend to the listener, even when no contact took a photo
				publishPeople(20 + (i + 1) * 80 / ja.length(), null);
			}
		} catch (Exception e) {
			// Any JSON, network or provider failure stops the loop with error 2; photos and match
			// rows already written stay in place.
			Log.e(TAG, Log.getStackTraceString(e));
			error = 2;
		}
		return null;
	}

	void publishPeople(int progress, PublishStatus.PeopleWithAvatar p) {
		status = new PublishStatus();
		status.text = "正在设联系人头像";
		status.progress = progress;
		status.p = p;
		publishProgress(status);
	}

	@Override
	protected void onProgressUpdate(PublishStatus... values) {
		synchronized (newPeople) {
			// Friends found so far reach the listener before the progress that follows them.
			while (!newPeople.isEmpty()) {
				mListener.onNewBasePeople(newPeople.removeFirst());
			}
		}
		mListener.onProgressUpdate(values[0], getProgressText());
	}

	@Override
	protected void onPostExecute(Void result) {
		// RESULT_OK when the import finished; cancelling gives 0 and a backend failure gives 1,
		// and the raw error code is also passed as warn.
		int res = Activity.RESULT_OK;
		String msg = "已为" + setAmount + "个联系人设置好友头像";
		if (error == 1) {
			res = 0;
			msg = "用户取消";
		} else if (error == 2) {
			res = 1;
			msg = "获取云端数据失败";
		}
		mListener.onPostExecute(res, msg, getProgressText(), setAmount, error);
		Global.needRefreshList = true;
	}
}
