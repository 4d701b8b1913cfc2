// Stand-in for Baidu push (com.baidu.android.pushservice.PushManager). There is no push service
// and no network here: startWork keeps the api key and this device's push ids (made once) in the
// prefs "baidu_push", then answers the bind at once as the service would, with a RECEIVE
// broadcast to the app's own receivers (method_bind; extras in FrontiaPushMessageReceiver).
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.util.Random;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences sp = context.getSharedPreferences("baidu_push", Context.MODE_PRIVATE);
		Random r = new Random();
		String userId = sp.getString("user_id", String.valueOf(1000000000L + r.nextInt(Integer.MAX_VALUE)));
		String channelId = sp.getString("channel_id", String.valueOf(1000000000L + r.nextInt(Integer.MAX_VALUE)));
		sp.edit().putString("api_key", apiKey).putString("user_id", userId)
				.putString("channel_id", channelId).commit();

		Intent intent = new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_METHOD, FrontiaPushMessageReceiver.METHOD_BIND);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_ERROR_CODE, 0);
		// The stand-in has no app ids of its own: the api key stands for the app.
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_APP_ID, apiKey);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_USER_ID, userId);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
		context.sendBroadcast(intent);
	}
}
