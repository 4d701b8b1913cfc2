/*
 * Stands in for the push side of the app's backend: the bind upload (feed_show upload_userid),
 * which keeps each device's Baidu push user and channel ids and its show tid under "push_users",
 * one entry per imei, for the backend to push to.
 */
package com.quatetra.host.routes;

import com.google.gson.JsonObject;
import com.quatetra.host.StubServer;
import com.quatetra.host.StubServer.Request;

public class PushRoutes {

	public static void register(StubServer s) {
		s.route("GET", StubServer.BACKEND, "/feed_show/v\\d/upload_userid", PushRoutes::upload);
	}

	static Object upload(Request req) {
		JsonObject res = new JsonObject();
		String imei = req.param("imei");
		if (imei == null || imei.isEmpty()) {
			res.addProperty("ret", 1);
			return res;
		}
		JsonObject u = req.server.find("push_users", "imei", imei);
		if (u == null) {
			u = new JsonObject();
			u.addProperty("imei", imei);
			req.server.list("push_users").add(u);
		}
		for (String k : new String[] { "userid", "channelid", "tid" })
			u.addProperty(k, req.param(k));
		res.addProperty("ret", 0);
		return res;
	}
}
