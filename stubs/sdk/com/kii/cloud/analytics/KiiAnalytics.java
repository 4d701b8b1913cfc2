// Stand-in for Kii analytics (com.kii.cloud.analytics.KiiAnalytics): makes events that are
// logged locally when pushed (see KiiEvent).
package com.kii.cloud.analytics;

public class KiiAnalytics {
	public static KiiEvent event(String type) {
		return new KiiEvent(type);
	}
}
