// Stand-in for a Kii analytics event (com.kii.cloud.analytics.KiiEvent): keeps its fields;
// push logs the event instead of sending it.
package com.kii.cloud.analytics;

import android.util.Log;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class KiiEvent {
	private final String mType;
	private final Map<String, Object> mFields = new LinkedHashMap<String, Object>();

	KiiEvent(String type) {
		mType = type;
	}

	public void set(String key, Object value) {
		mFields.put(key, value);
	}

	public void push() throws IOException {
		Log.i("KiiAnalytics", mType + " " + mFields);
	}
}
