/*
 * Stands in for the SNS user APIs the app reads after a login (api.weibo.com users/show,
 * open.t.qq.com user/info, graph.qq.com get_user_info) and for the backend's friend matching
 * (taotao/v1/match) and import-share request (taotao/v1/share_import). Answers come from the seed's
 * stand-in accounts and their friends; a wrong token gets each API's error.
 */
package com.quatetra.host.routes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatetra.host.StubServer;

public class LoginRoutes {

	public static void register(StubServer s) {
		s.route("GET", "api\\.weibo\\.com", "/2/users/show\\.json", r -> {
			JsonObject a = account(s, "weibo");
			if (!a.get("token").getAsString().equals(r.param("access_token")))
				return error("error", "expired_token");
			JsonObject p = person(a, r.param("uid"));
			if (p == null)
				return error("error", "User does not exists!");
			JsonObject o = new JsonObject();
			o.addProperty("id", r.param("uid"));
			o.add("name", p.get("name"));
			o.add("avatar_large", p.get("avatar"));
			return o;
		});
		s.route("GET", "open\\.t\\.qq\\.com", "/api/user/info", r -> {
			JsonObject a = account(s, "qq");
			if (!a.get("token").getAsString().equals(r.param("access_token")) || !a.get("openid").getAsString().equals(r.param("openid")))
				return error("errcode", "3");
			JsonObject d = new JsonObject();
			d.add("nick", a.get("name"));
			d.add("name", a.get("uid"));
			d.add("head", a.get("avatar"));
			JsonObject o = new JsonObject();
			o.addProperty("ret", 0);
			o.add("data", d);
			return o;
		});
		s.route("GET", "graph\\.qq\\.com", "/user/get_user_info", r -> {
			JsonObject a = account(s, "qq");
			if (!a.get("token").getAsString().equals(r.param("access_token")) || !a.get("openid").getAsString().equals(r.param("openid")))
				return error("ret", "100016");
			JsonObject o = new JsonObject();
			o.addProperty("ret", 0);
			o.add("nickname", a.get("name"));
			o.addProperty("figureurl_qq_2", a.get("avatar").getAsString() + "/100");
			o.addProperty("figureurl_2", a.get("avatar").getAsString() + "/100");
			o.addProperty("figureurl_qq_1", a.get("avatar").getAsString() + "/40");
			return o;
		});
		// The contacts' names in (a JSON array), the account's friends of those names out; each match is kept.
		s.route("POST", StubServer.BACKEND, "/taotao/v1/match", r -> {
			JsonObject a = signedIn(s, r);
			if (a == null)
				return error("error", "invalid token");
			JsonElement names = r.json();
			JsonArray out = new JsonArray();
			for (JsonElement f : a.getAsJsonArray("friends")) {
				JsonObject fo = f.getAsJsonObject();
				if (names == null || !names.isJsonArray() || !names.getAsJsonArray().contains(fo.get("name")))
					continue;
				JsonObject o = new JsonObject();
				o.add("uid", fo.get("id"));
				o.add("name", fo.get("name"));
				o.add("avatar", fo.get("avatar"));
				out.add(o);
				JsonObject m = new JsonObject();
				m.addProperty("imei", r.param("imei"));
				m.addProperty("sns_id", prefix(r.param("type")) + fo.get("id").getAsString());
				s.list("matches").add(m);
			}
			return out;
		});
		s.route("POST", StubServer.BACKEND, "/taotao/v1/share_import", r -> {
			JsonObject o = new JsonObject();
			JsonElement body = r.json();
			if (signedIn(s, r) == null || body == null || !body.isJsonObject() || !body.getAsJsonObject().has("uids")) {
				o.addProperty("result", 1);
				return o;
			}
			JsonObject req = body.getAsJsonObject();
			req.addProperty("imei", r.param("imei"));
			req.addProperty("type", r.param("type"));
			req.addProperty("amount", r.param("amount"));
			s.list("share_imports").add(req);
			o.addProperty("result", 0);
			return o;
		});
	}

	/** The stand-in account of a network: weibo, qq or renren. */
	static JsonObject account(StubServer s, String net) {
		return s.state.getAsJsonObject("accounts").getAsJsonObject(net);
	}

	/** The network name of the app's type number (1 Weibo, 2 QQ, 4 Renren), or null. */
	static String net(String type) {
		return "1".equals(type) ? "weibo" : "2".equals(type) ? "qq" : "4".equals(type) ? "renren" : null;
	}

	/** The letter the app puts before a network's uid: w, q, r. */
	static String prefix(String type) {
		return "1".equals(type) ? "w" : "2".equals(type) ? "q" : "r";
	}

	/** The account the request's type, uid and token sign in to, or null. */
	static JsonObject signedIn(StubServer s, StubServer.Request r) {
		String net = net(r.param("type"));
		if (net == null)
			return null;
		JsonObject a = account(s, net);
		boolean ok = a.get("token").getAsString().equals(r.param("token")) && a.get("uid").getAsString().equals(r.param("uid"));
		if (net.equals("qq") && r.param("openid") != null)
			ok &= a.get("openid").getAsString().equals(r.param("openid"));
		return ok ? a : null;
	}

	/** The account itself or one of its friends, by uid; null when neither. */
	static JsonObject person(JsonObject account, String uid) {
		if (account.get("uid").getAsString().equals(uid))
			return account;
		for (JsonElement f : account.getAsJsonArray("friends")) {
			if (f.getAsJsonObject().get("id").getAsString().equals(uid))
				return f.getAsJsonObject();
		}
		return null;
	}

	static JsonObject error(String key, String value) {
		JsonObject o = new JsonObject();
		o.addProperty(key, value);
		return o;
	}
}
