/*
 * Handles alarm broadcasts. Each alarm records whether the run is a test, initializes Global with
 * the receiving context, and starts AlarmTask. AlarmTask's onPostExecute either cancels the
 * repeating alarm or posts a login reminder notification. The reminder is limited by the login
 * count and by a counter in the "UnLoginNoti" preferences, which allows one showing per 24 hours
 * and three in all. mContext and test are shared between onReceive and the helpers, so the helpers
 * only work after onReceive has set the context.
 */
package com.quatetra.avatar.receiver;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;

import com.quatetra.avatar.DBContentProvider;
import com.quatetra.avatar.HomeActivity;
import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.tencent.mm.algorithm.Base64;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver
{
    private List<ChaAvaNoti> li;
	public static final String TAG = "AlarmReceiver";
	/**
	 * Set on each onReceive; every helper below reads it, so they must run after onReceive.
	 */
	private Context mContext= null;
	/**
	 * True when the triggering intent carried ALARM_TEST; it forces the reminder and blocks alarm
	 * cancellation, and AlarmTask resets it after each run.
	 */
	private boolean test = false;
	public static final String ALARM_TEST = "AlarmTest";
	
	//每隔一天在主页状态栏出现登陆提示,最多出现3次
	private static final String LAST_TIME_MILLIS = "LastTimeMillis";
	private static final String TIMES = "Times";
	/**
	 * 24 hours in milliseconds: 60 * 60 * 24 * 1000 = 86,400,000.
	 */
	private static final long EXPIRED_TIME = 60 * 60 * 24 * 1000;
	private final String DEFAULT_THEME_NOTI_TITLE = "头像淘淘更新主题头像了";
	
    public AlarmReceiver() {
		mContext = null;
		test = false;
		li = new ArrayList<ChaAvaNoti>();
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		this.mContext = context;
		if (intent != null) {
			test = intent.getBooleanExtra(ALARM_TEST, false);
			Log.i(TAG, "AlarmTest:"+test);
		}
		
		// Global is initialized before the task starts because the task's checks read Global state
		// such as the login count, preferences and account tokens.
		Global.init(mContext);
		new AlarmTask().execute();
	}
	
	/**
	 * Prefers the stored maximum theme id; when that is 0 it falls back to the first row of the
	 * theme table sorted by theme_id descending, which is the largest id, and any exception leaves
	 * 0.
	 */
	private int getLocalMaxThemeId() {
		int max = Global.getLocalMaxThemeId(mContext);
		if(max == 0) {
			try {
	        	ContentResolver cr = mContext.getContentResolver();
	        	Cursor c = cr.query(DBContentProvider.THEME_CONTENT_URI, new String[]{"theme_id"}, null, null, "theme_id DESC");
	        	if(c != null) {
	        		c.moveToFirst();
	        		max = c.getInt(0);
	        	}
	        }catch(Exception e) {}
		}
        return max;
	}
	
	/**
	 * False only when the foreground activity is ViewContactActivity.
	 */
	private boolean isShow() {//是否所有条件满足，显示在状态栏（如时间段，是否正在那个界面中）
		String cur_activity = get_cur_activity();
		return !(cur_activity.equals("com.quatetra.avatar.ViewContactActivity"));
	}

	//是否是指定时间段
	private boolean isTimeOK() {
		boolean result = true;
		Time t = new Time();
		t.setToNow(); // 取得系统时间。
		int hour = t.hour; // 0-23
		// The allowed window is hours 9 through 21: 21:59 has hour 21 and passes, while 22:00 and
		// 8:59 fail.
		if(hour > 21 || hour < 9) {
			result = false;
		}
		return result;
	}
	
	//获取当前用户所在activity
	private String get_cur_activity() {
		
		ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		
		//获取系统正运行的Activity
		ActivityManager.RunningTaskInfo cinfo = am.getRunningTasks(1).get(0);
		ComponentName component = cinfo.topActivity;
		
		//返回结果
		return component.getClassName();
	}
	
	/**
	 * Two gates are combined: the login count must be under 3, and the preference counter must be
	 * below 3 with more than 24 hours since the last showing. With fresh preferences, TIMES is 0
	 * and LAST_TIME_MILLIS is 0, so the elapsed time exceeds 86,400,000; the call returns true and
	 * stores TIMES 1 and the current time. A second call within a day returns false.
	 */
	private boolean isShowUnLogin() {//尚未登录用户24小时提示一次,最多提示三次
		boolean ret = false;
		boolean cnt = true;
		if(Global.getLoginCnt()<3){
			cnt = true;
		}else{
			cnt = false;
		}
		SharedPreferences prefs = mContext.getSharedPreferences("UnLoginNoti", Context.MODE_PRIVATE);
		int time = prefs.getInt(TIMES, 0);
		if(time==3){
			ret = false;
		}else{
			long ltm = prefs.getLong(LAST_TIME_MILLIS, 0);
			long curr = System.currentTimeMillis();
			if(curr - ltm > EXPIRED_TIME) {
				ret = true;
				// The counter and timestamp are written whenever the time gate passes, even when
				// the login-count gate makes the method return false.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt(TIMES, time + 1);
				edit.putLong(LAST_TIME_MILLIS, curr);
				edit.commit();
			}
		}
		
		return ret & cnt;
	}
	private boolean isRenrenLogin() {//人人是否登录
		return Global.gRenren.hasLogin();
	}


	private boolean isTencentWeiboLogin() {//腾讯微博是否登录
		// Checks the token for null first, so an absent Tencent session reads as logged out.
		return Global.gTencentToken != null && Global.gTencentToken.token.isSessionValid();
	}

	public void setLastMaxNoticeThemeId(int new_max_theme_id) {
		Global.setLastMaxNoticeThemeId(mContext, new_max_theme_id);
	}
	

	public int getLastMaxNoticeThemeId() {
		return Global.getLastMaxNoticeThemeId(mContext);
	}

	/**
	 * Does no background work; all logic is in onPostExecute, which AsyncTask calls on the main
	 * thread after execute.
	 */
	class AlarmTask extends AsyncTask<Void, Void, Void> {

		private String data = null;//存放result
		private int new_sup_cnt = -1;
		private int stopAlarm = 0;
		private int new_max_theme_id = 0;
		private int show_new_theme_notice = 1;//是否显示更新主题头像通知栏,默认显示
		private String theme_notice_text = null;//主题通知栏的文字内容

		/**
		 * Appends phone, imei and u_a_id query parameters to the given builder; a missing phone
		 * number becomes an empty value and a present one is URL-encoded.
		 */
		private void appendPIU(StringBuilder url) {
			url.append("phone=");
			String phone = Utils.getPhoneNum(mContext);
			if (phone != null) {
				phone = URLEncoder.encode(phone);
			} else {
				phone = "";
			}
			url.append(phone);
			url.append("&imei=");
			url.append(Global.IMEI);
			url.append("&u_a_id=");
			url.append(Global.getTaotaoId(mContext));
		}
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// 需要停止时取消定时任务，否则在测试或满足条件时提示未登录用户
			if ((stopAlarm == 1) && !test) {
				Intent intent = new Intent(mContext, AlarmReceiver.class);
				// The cancel matches an alarm registered with an equivalent broadcast intent for
				// this receiver and request code 0.
				PendingIntent sender1 = PendingIntent.getBroadcast(mContext, 0, intent, 0);
				AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				am.cancel(sender1);
			} else if (test || (Global.getLoginMoreNoti(mContext) && isShowUnLogin())) {
				Log.e(TAG, "alert notice");
				NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification n = new Notification(R.drawable.ic_launcher,
						"有好友请求你导入她的头像", System.currentTimeMillis());
				n.flags = Notification.FLAG_AUTO_CANCEL;
				Intent intent = new Intent(mContext, HomeActivity.class);
				intent.putExtra("from_notice", true);
				// Request code 2 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes
				// its from_notice extra.
				PendingIntent sender = PendingIntent.getActivity(mContext, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				String msg = "预计你有50个微博头像可导入，快试试看";
				// The Renren wording is shown when Renren is not logged in.
				if(!isRenrenLogin()) {
					msg = "预计你有80个人人头像可导入，快试试看";
				}
				
				n.setLatestEventInfo(mContext, "有好友请求你导入她的头像", msg, sender);
				// A fixed id means a later reminder replaces one still shown instead of stacking.
				nm.notify(R.string.home_renren_btn, n);
				
				MobclickAgent.onEvent(mContext, "LoginMoreNotification");
			}
			
			// Clears the test flag so the next alarm is treated as a test only if its own intent
			// says so.
			AlarmReceiver.this.test = false;
			new_sup_cnt = -1;
			
		}
	}
	class ChaAvaNoti {
		public String mobile;
		public String url;
		public String name;
		public long id=-1;
		/**
		 * Base64-decodes mobile and, only for an 11-character result, rebuilds it so output
		 * position i holds input character RE_SHIFT_ARR[i]; any other length gives an empty
		 * string.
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
	 * Lists each index 0–10 exactly once, so getPhone's output keeps all 11 characters, only
	 * reordered.
	 */
	private static final int[] RE_SHIFT_ARR = {10,8,9,2,5,4,1,7,6,0,3};
}
