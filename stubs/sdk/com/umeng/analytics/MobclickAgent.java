// Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent). Nothing goes over the
// network: each visit, event and error is logged and counted in the prefs "umeng_analytics"
// (key: what was recorded, e.g. "event:LoginWeibo"; value: how often). Online config answers
// from the prefs "umeng_online_config", "" for a key never set.
package com.umeng.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	public static final String PREFS_RECORDS = "umeng_analytics";
	public static final String PREFS_CONFIG = "umeng_online_config";

	private static void record(Context context, String what) {
		Log.i(TAG, what);
		SharedPreferences sp = context.getSharedPreferences(PREFS_RECORDS, Context.MODE_PRIVATE);
		sp.edit().putInt(what, sp.getInt(what, 0) + 1).commit();
	}

	public static void onResume(Context context) {
		record(context, "resume:" + context.getClass().getName());
	}

	public static void onPause(Context context) {
		record(context, "pause:" + context.getClass().getName());
	}

	public static void onEvent(Context context, String eventId) {
		record(context, "event:" + eventId);
	}

	public static void onEventBegin(Context context, String eventId) {
		record(context, "begin:" + eventId);
	}

	public static void onEventEnd(Context context, String eventId) {
		record(context, "end:" + eventId);
	}

	/** Asks for crash reports; the stand-in only records that it was asked. */
	public static void onError(Context context) {
		record(context, "on_error");
	}

	public static void reportError(Context context, String error) {
		Log.e(TAG, error);
		record(context, "error");
	}

	public static void setAutoLocation(boolean auto) {
		Log.i(TAG, "auto location " + auto);
	}

	/** No server to fetch from: the local config stays as it is. */
	public static void updateOnlineConfig(Context context) {
		record(context, "update_online_config");
	}

	public static String getConfigParams(Context context, String key) {
		return context.getSharedPreferences(PREFS_CONFIG, Context.MODE_PRIVATE).getString(key, "");
	}
}
