// Stand-in for Baidu push's receiver base (com.baidu.frontia.api.FrontiaPushMessageReceiver).
// onReceive turns the push service's intents into the callbacks. The intents, as this stand-in
// defines them:
// - ACTION_MESSAGE (pass-through message): EXTRA_MESSAGE "message_string" (the message, e.g. JSON
//   with title, description, custom_content), EXTRA_CUSTOM_CONTENT "custom_content" -> onMessage.
// - ACTION_NOTIFICATION_CLICK: EXTRA_TITLE "notification_title", EXTRA_DESCRIPTION
//   "notification_content", EXTRA_CUSTOM_CONTENT -> onNotificationClicked.
// - ACTION_RECEIVE (answers to the app's calls): EXTRA_METHOD "method", one of METHOD_BIND,
//   METHOD_UNBIND, METHOD_SET_TAGS, METHOD_DEL_TAGS, METHOD_LIST_TAGS; EXTRA_ERROR_CODE
//   "error_code" (int, 0 = success, the default); EXTRA_REQUEST_ID "request_id"; for bind
//   EXTRA_APP_ID "app_id", EXTRA_USER_ID "user_id", EXTRA_CHANNEL_ID "channel_id"; for tags the
//   string array lists EXTRA_SUCCESS_TAGS "success_tags", EXTRA_FAIL_TAGS "fail_tags",
//   EXTRA_TAGS "tags".
package com.baidu.frontia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Dispatches each broadcast once, by action and then by method, to one abstract callback that the
 * app's subclass implements; an intent with any other action, or a RECEIVE intent whose method is
 * missing or matches none of the five, calls nothing. An absent string or tag-list extra reaches
 * the callback as null, while an absent error code reaches it as 0, so a subclass cannot tell a
 * missing code from success.
 */
public abstract class FrontiaPushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

	public static final String EXTRA_MESSAGE = "message_string";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
	public static final String EXTRA_TITLE = "notification_title";
	public static final String EXTRA_DESCRIPTION = "notification_content";

	public static final String EXTRA_METHOD = "method";
	public static final String METHOD_BIND = "method_bind";
	public static final String METHOD_UNBIND = "method_unbind";
	public static final String METHOD_SET_TAGS = "method_set_tags";
	public static final String METHOD_DEL_TAGS = "method_del_tags";
	public static final String METHOD_LIST_TAGS = "method_list_tags";
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	public static final String EXTRA_SUCCESS_TAGS = "success_tags";
	public static final String EXTRA_FAIL_TAGS = "fail_tags";
	public static final String EXTRA_TAGS = "tags";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra(EXTRA_MESSAGE), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
		} else if (ACTION_NOTIFICATION_CLICK.equals(action)) {
			onNotificationClicked(context, intent.getStringExtra(EXTRA_TITLE),
					intent.getStringExtra(EXTRA_DESCRIPTION), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
		} else if (ACTION_RECEIVE.equals(action)) {
			String method = intent.getStringExtra(EXTRA_METHOD);
			int err = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
			String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
			if (METHOD_BIND.equals(method))
				onBind(context, err, intent.getStringExtra(EXTRA_APP_ID), intent.getStringExtra(EXTRA_USER_ID),
						intent.getStringExtra(EXTRA_CHANNEL_ID), requestId);
			else if (METHOD_UNBIND.equals(method))
				onUnbind(context, err, requestId);
			else if (METHOD_SET_TAGS.equals(method))
				onSetTags(context, err, intent.getStringArrayListExtra(EXTRA_SUCCESS_TAGS),
						intent.getStringArrayListExtra(EXTRA_FAIL_TAGS), requestId);
			else if (METHOD_DEL_TAGS.equals(method))
				onDelTags(context, err, intent.getStringArrayListExtra(EXTRA_SUCCESS_TAGS),
						intent.getStringArrayListExtra(EXTRA_FAIL_TAGS), requestId);
			else if (METHOD_LIST_TAGS.equals(method))
				onListTags(context, err, intent.getStringArrayListExtra(EXTRA_TAGS), requestId);
		}
	}

	public abstract void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	public abstract void onSetTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId);

	public abstract void onDelTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationClicked(Context context, String title, String description,
			String customContentString);
}
