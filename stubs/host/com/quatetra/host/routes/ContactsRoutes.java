/*
 * Stands in for the backend's user and contact-avatar API (taotao/v1 on the backend's hosts):
 * users by device, id or phone (upload_avatar, avatar_switch, get_u_a_info), the phone check
 * (send_valid_code keeps the SMS it would send in "sms"; valid_phone), avatars set for contacts
 * and their feed (con_avatar_upload, con_fetch_feed, con_sup, feed_share_switch), SNS friend
 * search, bind and unbind, and QQ weibo avatars. Uploaded pictures are kept and served back.
 */
package com.quatetra.host.routes;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Random;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatetra.host.StubServer;
import com.quatetra.host.StubServer.Request;

public class ContactsRoutes {
	static final String V1 = "/taotao/v1/";
	static final Random RANDOM = new Random();

	public static void register(StubServer s) {
		LoginRoutes.register(s);
		String b = StubServer.BACKEND;
		s.route("GET", b, V1 + "pic/(\\w+)\\.jpg", r -> {
			JsonObject p = s.find("pictures", "name", r.match.group(1));
			return p == null ? null : Base64.getDecoder().decode(p.get("data").getAsString());
		});
		// The user's own avatar (multipart "bitmap"), or its removal; also registers the phone.
		s.route("*", b, V1 + "upload_avatar", r -> {
			String phone = r.param("phone");
			if (phone == null || !phone.matches("1\\d{10}"))
				return message("invalid phone", null);
			JsonObject u = user(s, r, true);
			u.addProperty("phone", phone);
			for (String[] k : new String[][] { { "wuid", "weibo" }, { "quid", "qq" }, { "ruid", "renren" } }) {
				String v = r.param(k[0]);
				if (v != null && !v.isEmpty() && !v.equals("null") && !v.equals("0"))
					u.addProperty(k[1], v);
			}
			if ("1".equals(r.param("delete_avatar")))
				u.addProperty("avatar", "");
			else if (r.parts.containsKey("bitmap"))
				u.addProperty("avatar", store(s, "u" + u.get("id").getAsString(), r.parts.get("bitmap").data));
			JsonObject o = message("success", u);
			o.addProperty("text", u.get("avatar").getAsString().isEmpty() ? "我在用来电头像" : "我换了新的来电头像，快来看看吧 " + u.get("avatar").getAsString());
			return o;
		});
		s.route("GET", b, V1 + "send_valid_code", r -> {
			JsonObject u = user(s, r, false);
			if (u == null || r.param("phone") == null || !r.param("phone").replaceAll("\\D", "").endsWith(u.get("phone").getAsString()))
				return message("unknown user", null);
			JsonObject sms = new JsonObject();
			sms.addProperty("phone", r.param("phone"));
			sms.add("u_a_id", u.get("id"));
			sms.addProperty("code", String.format("%04d", RANDOM.nextInt(10000)));
			s.list("sms").add(sms);
			return message("success", null);
		});
		s.route("GET", b, V1 + "valid_phone", r -> {
			JsonObject u = user(s, r, false);
			JsonObject sms = null;
			for (JsonElement e : s.list("sms")) {
				if (u != null && e.getAsJsonObject().get("u_a_id").equals(u.get("id")))
					sms = e.getAsJsonObject();
			}
			if (sms == null || !sms.get("code").getAsString().equals(r.param("code")))
				return message("wrong code", null);
			u.addProperty("valid", 1);
			JsonObject o = message("success", null);
			o.addProperty("import_cnt", importCount(s, u));
			return o;
		});
		s.route("GET", b, V1 + "avatar_switch", r -> {
			JsonObject u = user(s, r, true);
			if (r.param("switch") != null)
				u.addProperty("switch", Integer.parseInt(r.param("switch")));
			int sups = 0;
			for (JsonElement e : s.list("con_feeds")) {
				if (e.getAsJsonObject().get("setter_id").equals(u.get("id")))
					sups += e.getAsJsonObject().get("sup_cnt").getAsInt();
			}
			JsonObject o = new JsonObject();
			o.add("id", u.get("id"));
			o.addProperty("sup_cnt", sups);
			o.addProperty("switch", u.has("switch") ? u.get("switch").getAsInt() : 1);
			o.addProperty("import_cnt", importCount(s, u));
			o.addProperty("valid", u.has("valid") ? u.get("valid").getAsInt() : 0);
			o.add("avatar_url", u.get("avatar"));
			return o;
		});
		// By phone (a comma list): the user who has one of them, with the avatar they set themselves.
		s.route("GET", b, V1 + "get_u_a_info", r -> {
			JsonObject u = byPhones(s, r.param("phone"));
			if (u == null)
				return message("not found", null);
			JsonObject o = new JsonObject();
			o.add("id", u.get("id"));
			o.add("user_avatar_url", u.get("avatar"));
			return o;
		});
		// An avatar set for a contact (type 3, c_phone its numbers) or for oneself (type 2): one feed item per setter and contact.
		s.route("*", b, V1 + "con_avatar_upload", r -> {
			JsonObject setter = user(s, r, true);
			String cPhone = r.param("c_phone");
			if (cPhone == null || cPhone.isEmpty() || cPhone.equals("null"))
				return message("no phone", null);
			String url;
			if (r.param("imgid") != null)
				url = "http://img.example/avatar_theme/gallery/" + r.param("imgid") + ".jpg";
			else if (r.parts.containsKey("bitmap"))
				url = store(s, "c" + s.list("pictures").size(), r.parts.get("bitmap").data);
			else
				return message("no picture", null);
			JsonObject f = null;
			for (JsonElement e : s.list("con_feeds")) {
				JsonObject o = e.getAsJsonObject();
				if (o.get("c_phone").getAsString().equals(cPhone) && o.get("setter_id").equals(setter.get("id")))
					f = o;
			}
			if (f == null) {
				f = new JsonObject();
				f.addProperty("id", s.list("con_feeds").size() + 1);
				f.addProperty("sup_cnt", 0);
				f.add("sups", new JsonArray());
				s.list("con_feeds").add(f);
			}
			Date now = new Date();
			f.addProperty("type", "2".equals(r.param("type")) ? 2 : 3);
			f.addProperty("c_phone", cPhone);
			f.add("setter_id", setter.get("id"));
			f.addProperty("setter_phone", r.param("phone"));
			f.addProperty("setter_share", r.param("switch") == null ? 1 : Integer.parseInt(r.param("switch")));
			f.addProperty("avatar_url", url);
			f.addProperty("update_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
			f.addProperty("timestamp_update_date", now.getTime() / 1000);
			return message("success", f);
		});
		// The feed of a contact's number: avatars set for it, then how many imported each of its SNS avatars.
		s.route("GET", b, V1 + "con_fetch_feed", r -> {
			String phone = r.param("phone");
			JsonArray feeds = new JsonArray();
			for (JsonElement e : s.list("con_feeds")) {
				JsonObject f = e.getAsJsonObject();
				if (!("," + f.get("c_phone").getAsString() + ",").contains("," + phone + ","))
					continue;
				JsonObject o = f.deepCopy();
				o.addProperty("has_sup", o.remove("sups").getAsJsonArray().contains(new com.google.gson.JsonPrimitive(r.param("imei"))) ? 1 : 0);
				feeds.add(o);
			}
			String ids = r.param("sns_ids");
			for (String id : ids == null ? new String[0] : ids.split(",")) {
				int n = 0;
				for (JsonElement m : s.list("matches")) {
					if (m.getAsJsonObject().get("sns_id").getAsString().equals(id))
						n++;
				}
				if (n == 0 || id.startsWith("z"))
					continue;
				JsonObject o = new JsonObject();
				o.addProperty("type", 1);
				o.addProperty("uid", id);
				o.addProperty("import_cnt", n);
				o.addProperty("update_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				feeds.add(o);
			}
			JsonObject o = new JsonObject();
			o.add("feeds", feeds);
			return o;
		});
		s.route("GET", b, V1 + "con_sup", r -> {
			JsonObject f = s.find("con_feeds", "id", r.param("sup_id"));
			if (f == null)
				return message("not found", null);
			com.google.gson.JsonPrimitive imei = new com.google.gson.JsonPrimitive(r.param("imei"));
			if (!f.getAsJsonArray("sups").contains(imei)) {
				f.getAsJsonArray("sups").add(imei);
				f.addProperty("sup_cnt", f.get("sup_cnt").getAsInt() + 1);
			}
			return message("success", null);
		});
		s.route("GET", b, V1 + "feed_share_switch", r -> {
			JsonObject f = s.find("con_feeds", "id", r.param("fid"));
			if (f == null)
				return message("not found", null);
			f.addProperty("setter_share", Integer.parseInt(r.param("switch")));
			return message("success", null);
		});
		s.route("GET", b, V1 + "get_qqweibo_avatar", r -> {
			JsonObject a = LoginRoutes.account(s, "qq");
			JsonObject p = LoginRoutes.person(a, r.param("uid"));
			if (p == null || !a.get("token").getAsString().equals(r.param("token")))
				return message("not found", null);
			JsonObject o = new JsonObject();
			o.add("qqweibo_avatar_url", p.get("avatar"));
			return o;
		});
		// The signed-in account's friends whose name holds the query, with how many others bound each.
		s.route("GET", b, V1 + "search", r -> {
			JsonObject a = LoginRoutes.signedIn(s, r);
			if (a == null)
				return LoginRoutes.error("error_code", "21327");
			JsonArray out = new JsonArray();
			String q = r.param("query") == null ? "" : r.param("query");
			for (JsonElement e : a.getAsJsonArray("friends")) {
				JsonObject f = e.getAsJsonObject();
				if (!f.get("name").getAsString().contains(q))
					continue;
				String bind = LoginRoutes.prefix(r.param("type")) + f.get("id").getAsString();
				int n = 0;
				for (JsonElement x : s.list("bindings")) {
					if (x.getAsJsonObject().get("bind_uid").getAsString().equals(bind))
						n++;
				}
				JsonObject o = new JsonObject();
				o.add("name", f.get("name"));
				o.add("uid", f.get("id"));
				o.add("avatar", f.get("avatar"));
				o.addProperty("sfc", String.valueOf(n));
				out.add(o);
			}
			return out;
		});
		s.route("GET", b, V1 + "bind", r -> {
			String owner = r.param("owner_uid"), bind = r.param("bind_uid");
			JsonObject a = LoginRoutes.account(s, owner.startsWith("w") ? "weibo" : owner.startsWith("q") ? "qq" : "renren");
			if (!owner.substring(1).equals(a.get("uid").getAsString()) || LoginRoutes.person(a, bind.substring(1)) == null)
				return message("not a friend", null);
			JsonObject o = new JsonObject();
			for (String k : new String[] { "imei", "owner_uid", "bind_uid", "phone" })
				o.addProperty(k, r.param(k));
			s.list("bindings").add(o);
			return message("success", null);
		});
		s.route("GET", b, V1 + "unbind", r -> {
			JsonArray list = s.list("bindings");
			for (int i = 0; i < list.size(); i++) {
				JsonObject o = list.get(i).getAsJsonObject();
				if (o.get("owner_uid").getAsString().equals(r.param("owner_uid")) && o.get("bind_uid").getAsString().equals(r.param("bind_uid"))) {
					list.remove(i);
					return message("success", null);
				}
			}
			return message("not bound", null);
		});
	}

	static JsonObject message(String message, JsonObject withId) {
		JsonObject o = new JsonObject();
		o.addProperty("message", message);
		if (withId != null)
			o.add("id", withId.get("id"));
		return o;
	}

	/** The user the request names: by id (u_a_id or ttid), else phone, else device; a new one when asked. */
	static JsonObject user(StubServer s, Request r, boolean create) {
		String id = r.param("u_a_id") != null ? r.param("u_a_id") : r.param("ttid");
		JsonObject u = id == null || Integer.parseInt(id) <= 0 ? null : s.find("users", "id", id);
		if (u == null && r.param("phone") != null && !r.param("phone").isEmpty())
			u = s.find("users", "phone", r.param("phone"));
		if (u == null && r.param("imei") != null)
			u = s.find("users", "imei", r.param("imei"));
		if (u == null && create) {
			int max = 0;
			for (JsonElement e : s.list("users"))
				max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
			u = new JsonObject();
			u.addProperty("id", max + 1);
			u.addProperty("phone", "");
			u.addProperty("avatar", "");
			s.list("users").add(u);
		}
		if (u != null && r.param("imei") != null)
			u.addProperty("imei", r.param("imei"));
		return u;
	}

	static JsonObject byPhones(StubServer s, String phones) {
		for (String p : phones == null ? new String[0] : phones.split(",")) {
			JsonObject u = p.isEmpty() ? null : s.find("users", "phone", p.replaceAll("\\D", "").replaceFirst("^86(?=1\\d{10}$)", ""));
			if (u != null)
				return u;
		}
		return null;
	}

	/** How many avatars others set for the user's number. */
	static int importCount(StubServer s, JsonObject u) {
		int n = 0;
		for (JsonElement e : s.list("con_feeds")) {
			JsonObject f = e.getAsJsonObject();
			if (!f.get("setter_id").equals(u.get("id")) && ("," + f.get("c_phone").getAsString() + ",").contains("," + u.get("phone").getAsString() + ","))
				n++;
		}
		return n;
	}

	/** Keeps a picture under name; returns the URL that serves it. */
	static String store(StubServer s, String name, byte[] data) {
		JsonObject p = s.find("pictures", "name", name);
		if (p == null) {
			p = new JsonObject();
			p.addProperty("name", name);
			s.list("pictures").add(p);
		}
		p.addProperty("data", Base64.getEncoder().encodeToString(data));
		return "http://open.avatar.example" + V1 + "pic/" + name + ".jpg?v=" + data.length + "_" + java.util.Arrays.hashCode(data);
	}
}
