// Stand-in for Umeng's update check (com.umeng.update.UmengUpdateAgent). No network: the check
// is logged and finds no update.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
	public static void update(Context context) {
		Log.i("UmengUpdateAgent", "update check for " + context.getPackageName() + ": no update on this host");
	}
}
