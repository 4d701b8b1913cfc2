/*
 * Receives push-service callbacks. On a successful bind it uploads the device, user and channel
 * ids on a background task. On each pass-through message it parses a JSON payload and routes it by
 * the custom_content type. When the top task's activity belongs to this app, the message becomes a
 * local broadcast for the open screens; otherwise it becomes a system notification whose sound and
 * vibration follow user preferences and a night window. The fields type, local_max_id,
 * max_theme_avatar_id and li carry values between onMessage and its helpers.
 */
package com.quatetra.avatar.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.quatetra.avatar.DBContentProvider;
import com.quatetra.avatar.MainActivity;
import com.quatetra.avatar.R;
import com.quatetra.avatar.ViewContactActivity;
import com.quatetra.avatar.feed.FeedCommentActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.NoticeType;
import com.tencent.mm.algorithm.Base64;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends FrontiaPushMessageReceiver {
	/** TAG to Log */
	private static final String TAG = PushMessageReceiver.class
			.getName();

	/**
	 * Message type from custom_content "t"; it is assigned only when parsing gets that far, so a
	 * malformed message keeps the previous value.
	 */
	int type = 0;
	/**
	 * Both start at 1, so a theme message without max_theme_avatar_id compares 1 > 1 and is
	 * dropped.
	 */
	int local_max_id = 1;
	int max_theme_avatar_id = 1;
	List<ChaAvaNoti> li = new ArrayList<ChaAvaNoti>();//换头像数据
	
	/**
	 * Uses the stored maximum first; if that is 0, it reads the largest theme_id from the theme
	 * table. An empty table or any error leaves 0, and the cursor is closed after reading.
	 */
	private int getLocalMaxThemeId(Context context) {
		int max = Global.getLocalMaxThemeId(context);
		if(max == 0) {
			try {
	        	ContentResolver cr = context.getContentResolver();
	        	Cursor c = cr.query(DBContentProvider.THEME_CONTENT_URI, new String[]{"theme_id"}, null, null, "theme_id DESC");
	        	if(c != null) {
	        		if(c.moveToFirst())
	        			max = c.getInt(0);
	        		c.close();
	        	}
	        }catch(Exception e) {}
		}
        return max;
	}
	
	/**
	 * 调用PushManager.startWork后，sdk将对push
	 * server发起绑定请求，这个过程是异步的。绑定请求的结果通过onBind返回。
	 * 如果您需要用单播推送，需要把这里获取的channel
	 * id和user id上传到应用server中，再调用server接口用channel id和user id给单个手机或者用户推送。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id。errorCode非0时为null
	 * @param userId
	 *            应用user id。errorCode非0时为null
	 * @param channelId
	 *            应用channel id。errorCode非0时为null
	 * @param requestId
	 *            向服务端发起的请求id。在追查问题时有用；
	 * @return none
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		// Initializes Global before Global.IMEI is read for the upload.
		Global.init(context.getApplicationContext());
		// Sends the push user and channel ids to the server on a background thread; a failed bind has none.
		if(errorCode == 0)
			new UploadTask(Global.IMEI, userId, channelId, Global.getShowUid(context.getApplicationContext())).execute();
	}
	/**
	 * 接收透传消息的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容,为空或者json字符串
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		// Global must be initialized before the preference and static reads below.
		Global.init(context.getApplicationContext());
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
        // The top task's class decides the path: a name starting with this app's package means
        // foreground.
        // Newer systems list only this app's own tasks: an empty list means no screen of it is open.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1); //得到当前运行activity  
        String className = tasks.isEmpty() ? "" : tasks.get(0).topActivity.getClassName(); // 完整名字  
        if (className != null){
        	JSONObject cus = null;
        	String title = null;
    		String text = null;
    		
        	if (!TextUtils.isEmpty(message)){
    			try {
					// title defaults to the app name and text to empty. getJSONObject throws when
					// custom_content is absent; that is caught, leaving cus null and type
					// unchanged.
					JSONObject root = new JSONObject(message);
					title = root.optString("title", "头像淘淘");
					text = root.optString("description", "");
					cus = root.getJSONObject("custom_content");
					if(cus!=null){
						type = cus.optInt("t", 0);
					}
				} catch (JSONException e) {}
	        	// In the foreground only a local broadcast is sent, with no notification; the
	        	// listening screens react to it.
	        	if(className.startsWith("com.quatetra.avatar")){
	        		//前台运行情况
	        		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
	        		Intent intent = null;
	        		switch(type){
	        		case NoticeType.COMMENT://新评论通知
	        			intent = new Intent("push.new_message");
	        			break;
	        		case NoticeType.THEME_AVATAR://主题更新提示
	        			init_theme_avatar_id(cus, context);
	        			// Only a pushed maximum larger than the local one, for example 12 against
	        			// 9, sets the refresh flag and broadcasts.
	        			if(max_theme_avatar_id>local_max_id){
	        				Global.setRefreshOnline(context, true);
	            			intent = new Intent("push.new_themem_avatar");
	        			}
	        			break;
	        		case NoticeType.CHANGE_AVATAR://换头像提示
	        			// An empty list, from a missing or unparsable data array, ends handling
	        			// without a broadcast.
	        			li = getChangeAvatarNoticeData(cus, context.getApplicationContext());
	        			if(li.size()==0){
	        				return;
	        			}
	        			ChaAvaNoti c= li.get(0);
	        			// Stores the first entry's contact id and reordered phone in Global for
	        			// the screen that reacts to the broadcast.
	        			Global.VIEW_CONTACT_CONTACT_ID = c.id;
	        			Global.VIEW_CONTACT_PHONE = c.getPhone();
	        			Global.setRefreshNewAvatar(context, true);
	        			intent = new Intent("push.new_change_avatar");
	        			break;
	        		}
	        		if(intent!=null){
	        			lbm.sendBroadcast(intent);
	        		}
	        	}else{
	        		//后台运行情况
	        		Intent openIntent = null;
	        		// The notification id equals the type, so a newer message of the same type
	        		// replaces the older notification.
	        		int nid = type;
	        		switch(type){
	        		case NoticeType.COMMENT://新评论通知
	        			openIntent = new Intent(context, FeedCommentActivity.class);
	            		openIntent.putExtra("from_notice", true);
	        			break;
	        		case NoticeType.THEME_AVATAR://主题更新提示
	        			init_theme_avatar_id(cus, context);
	        			if(max_theme_avatar_id>local_max_id){
	        				// text is a format string from the payload; with a remote maximum of
	        				// 12 and a local one of 9, its placeholder receives 3.
	        				text = String.format(text, max_theme_avatar_id-local_max_id);
	        				openIntent = new Intent(context, MainActivity.class);
	            			Global.setRefreshOnline(context, true);
	        			}
	        			break;
	        		case NoticeType.CHANGE_AVATAR://换头像提示
	        			// Without a data array the message is dropped entirely.
	        			if(cus.has("data")){
	        				try {
								li = getChangeAvatarNoticeData(cus, context.getApplicationContext());
								if(li.size()==0){
									return;
								}
								ChaAvaNoti c= li.get(0);
								// title is a format string filled with the contact name from the
								// lookup; c.name stays null when no contact matched.
								title = String.format(title, c.name);
								openIntent = new Intent(context, ViewContactActivity.class);
				    			openIntent.putExtra("contact_id", c.id);
				    			openIntent.putExtra("newta", true);
				    			openIntent.putExtra("phone", c.getPhone());
				    			openIntent.putExtra("from_notice", true);
							} catch (Exception e) {
								Log.e(TAG, Log.getStackTraceString(e));
							}
	        			}else{
	        				return;
	        			}
	        			
	        			break;
	        		}
	        		// Nothing is posted when no target was chosen, for example a theme message
	        		// that is not newer, or when the user has turned off message notifications.
	        		if(openIntent!=null && Global.getBoolPref("enable_msg_notify", true)){
	        			// NEW_TASK is needed to start an activity from a receiver context;
	        			// CLEAR_TOP removes screens above an existing instance of the target.
	        			openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	        	                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			// Request code 0 with FLAG_UPDATE_CURRENT means a later notification for
	        			// the same activity overwrites the extras of the earlier pending intent.
	        			PendingIntent pIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        			
	        			//判断是否夜间模式
	    				boolean night_mode = false;
	    				// Night mode applies only when its preference is on and the hour is 22–23
	    				// or 0–7: 23:30 and 7:59 count as night, 8:00 does not.
	    				if (Global.getBoolPref("enabel_msg_night_mode", false)) {
	    					Calendar c = Calendar.getInstance();
	    					int hour = c.get(Calendar.HOUR_OF_DAY);
	    					if (hour < 8 || hour >= 22) {
	    						night_mode = true;
	    					}
	    				}
	    				// Lights are always on; sound and vibration each need their own preference
	    				// and a daytime hour.
	    				int defaults= Notification.DEFAULT_LIGHTS;
	    				if (Global.getBoolPref("enable_msg_sound", true) && !night_mode) {//判断是否开启声音通知
	    					defaults |= Notification.DEFAULT_SOUND;
	    				}
	    				if (Global.getBoolPref("enable_msg_vibrate", true) && !night_mode) {//判断是否开启震动通知
	    					defaults |= Notification.DEFAULT_VIBRATE;
	    				}
	    				Notification n = new NotificationCompat.Builder(context)
	    				.setContentTitle(title).setContentText(text).setContentIntent(pIntent)
	    				.setAutoCancel(true)
	    				.setDefaults(defaults)
	    				.setTicker(title)
	    				.setSmallIcon(R.drawable.ic_launcher)
	    				.build();
	        			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        			nm.notify(nid, n);
	        		}
	        	}
			}
        }
	}
	class ChaAvaNoti {
		public String mobile;
		public String url;
		public String name;
		public long id=-1;
		/**
		 * Base64-decodes mobile; only an 11-character result is rearranged, with position i taking
		 * character RE_SHIFT_ARR[i], and any other result yields an empty string.
		 */
		public String getPhone(){
			String p = null;
			byte[] b = Base64.decode(mobile);
			if(b!=null && b.length>0){
				p = new String(b);
			}
			StringBuilder sb = new StringBuilder();
			if(p!=null && p.length()==11){
				for(int i=0;i<RE_SHIFT_ARR.length;i++){
					sb.append(p.charAt(RE_SHIFT_ARR[i]));
				}
			}
			return sb.toString();
		}
	}
	
	/**
	 * Works in two passes. The first builds one entry per data element from its mobile and url.
	 * The second looks up each reordered phone in the contacts through PhoneLookup and copies the
	 * first match's _ID and display name. Any exception, such as a missing key, is logged and the
	 * entries built so far are returned. An exception in the first pass skips the lookups, so
	 * those entries keep id -1 and a null name.
	 */
	private List<ChaAvaNoti> getChangeAvatarNoticeData(JSONObject cus, Context context){
		List<ChaAvaNoti> li  = new ArrayList<ChaAvaNoti>();
		try{
			JSONArray arr = cus.getJSONArray("data");
			for(int i=0; i<arr.length(); i++){
				JSONObject obj = arr.getJSONObject(i);
				ChaAvaNoti can = new ChaAvaNoti();
				can.mobile = obj.getString("mobile");
				can.url = obj.getString("url");
				li.add(can);
			}
			if(li.size()>=1){
				for(ChaAvaNoti c : li){
					Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(c.getPhone()));
					String[] phoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
					Cursor cur= context.getContentResolver().query(lookupUri, phoneNumberProjection, null, null, null);
					try {
					    // Only the first matching contact row is used; unmatched entries keep
					    // their defaults.
					    if (cur.moveToFirst()) {
					    	long id = cur.getInt(0);
					        String name = cur.getString(2);
					        c.id = id;
					        c.name = name;
					    }
					} finally {
					    if (cur != null)
					        cur.close();
					}
				}
			}
		}catch(Exception e){
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return li;
	}
	
	/**
	 * Acts only when the key is present. A parse failure keeps the previous max_theme_avatar_id,
	 * while local_max_id is refreshed either way.
	 */
	private void init_theme_avatar_id(JSONObject cus, Context context){
		if(cus.has("max_theme_avatar_id")){
			try {
				max_theme_avatar_id = cus.getInt("max_theme_avatar_id");
			} catch (JSONException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
			local_max_id = getLocalMaxThemeId(context.getApplicationContext());
		}
	}
	/**
	 * 接收通知点击的函数。注：推送通知被用户点击前，应用无法通过接口获取通知的内容。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {

	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
	 * @param sucessTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {

	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
	 * @param sucessTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示列举tag成功；非0表示失败。
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {

	}

	/**
	 * PushManager.stopWork() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示从云推送解绑定成功；非0表示失败。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {

	}
	/**
	 * Each index 0–10 appears exactly once, so getPhone keeps all 11 characters and only reorders
	 * them.
	 */
	private static final int[] RE_SHIFT_ARR = {10,8,9,2,5,4,1,7,6,0,3};

	/**
	 * Sends the ids on a background thread because the request does network I/O; onBind starts it
	 * only after a successful bind.
	 */
	class UploadTask extends AsyncTask<Void, Void, Void> {
		String imei;
		String userid;
		String channelid;
		String tid;

		public UploadTask(String imei, String userId, String channelId, String tid){
			this.imei = imei;
			this.userid = userId;
			this.channelid = channelId;
			this.tid = tid;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The four values are appended as given, without URL encoding; the response from
				// Utils.getUrl is not used, and any exception is logged.
				StringBuilder sb = new StringBuilder("https://feed.vendor.example/feed_show/v1").append("/upload_userid?");
				sb.append("imei=").append(imei);
				sb.append("&userid=").append(userid);
				sb.append("&channelid=").append(channelid);
				sb.append("&tid=").append(tid);
				String url = sb.toString();
				Log.e("Upload Task", "url:" + url);
				Utils.getUrl(url);
			} catch(Exception e){
				Log.e("upload task", "e" + Log.getStackTraceString(e));
			}
			return null;
		}
		
	}
}
