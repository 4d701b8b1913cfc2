/*
 * Stands in for the backend's theme endpoints: the theme catalogue by category
 * (taotao/v2/theme_avatar_info), the download ping (ping.mm.avatarapp.example/taotao/, kept in
 * state "pings"), the matching of contact names to a theme's pictures by gender
 * (taotao/v2/theme_avatar_gender and the older v1), and the SNS share of a picture
 * (taotao/v1/share_sns, kept in state "shares"). A theme's pictures on the web (web_img12 and
 * package folders) are those of its zip; other pictures and the zips are the server's fallbacks.
 */
package com.quatetra.host.routes;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatetra.host.StubServer;

public class GalleryRoutes {

	public static void register(StubServer s) {
		s.route("GET", StubServer.BACKEND, "/taotao/v2/theme_avatar_info", req -> catalogue(req.server));
		s.route("GET", ".*", "/avatar_theme/(?:web_img12|package)/(\\d{4})/(\\d{4})\\.jpg", req -> {
			JsonObject theme = req.server.find("themes", "theme_id", Integer.parseInt(req.match.group(1)));
			boolean has = theme != null && Integer.parseInt(req.match.group(2)) <= theme.get("quantity").getAsInt();
			return has ? StubServer.picture(req.match.group(1) + "/" + req.match.group(2) + ".jpg") : null;
		});
		s.route("POST", "ping\\.mm\\.avatarapp\\.example", "/taotao/", req -> {
			JsonObject ping = new JsonObject();
			req.params.forEach(ping::addProperty);
			req.server.list("pings").add(ping);
			return "ok";
		});
		s.route("POST", StubServer.BACKEND, "/taotao/v(\\d)/theme_avatar_gender", GalleryRoutes::match);
		s.route("POST", StubServer.BACKEND, "/taotao/v1/share_sns", GalleryRoutes::share);
	}

	/** Every theme of the catalogue, the categories, and each category's themes, its first theme ordered highest. */
	static JsonObject catalogue(StubServer s) {
		JsonObject root = new JsonObject();
		JsonArray themes = new JsonArray(), cates = new JsonArray(), rels = new JsonArray();
		for (JsonElement e : s.list("themes")) {
			JsonObject t = e.getAsJsonObject().deepCopy();
			if (!t.has("package_file_alt"))
				t.addProperty("package_file_alt", "");
			t.remove("gender");
			themes.add(t);
		}
		for (JsonElement e : s.list("categories")) {
			JsonObject c = e.getAsJsonObject();
			JsonObject cate = new JsonObject();
			for (String k : new String[] { "category_id", "category_name", "order" })
				cate.add(k, c.get(k));
			cates.add(cate);
			JsonArray ids = c.getAsJsonArray("themes");
			for (int i = 0; i < ids.size(); i++) {
				JsonObject rel = new JsonObject();
				rel.add("category_id", c.get("category_id"));
				rel.add("theme_id", ids.get(i));
				rel.addProperty("order", ids.size() - i);
				rels.add(rel);
			}
		}
		root.add("theme_avatar", themes);
		root.add("theme_avatar_category", cates);
		root.add("theme_avatar_category_rel", rels);
		return root;
	}

	/**
	 * Gives each name a picture of theme tid (pictures 1 to amount): a theme with a gender has
	 * only pictures of it; a mixed one has its odd pictures male (1) and its even ones female (2).
	 * A name's gender is the one the app sends (v2, 1 or 2), else that of the server's user or
	 * SNS friend of that name, else the theme's (male for a mixed theme). A name whose gender the
	 * theme has no picture of is left out. v2 answers {name, file, gender, file2: a picture of
	 * the other gender in a mixed theme}; v1 {name, file}.
	 */
	static Object match(StubServer.Request req) {
		StubServer s = req.server;
		boolean v2 = req.match.group(1).equals("2");
		JsonElement body = req.json();
		if (body == null || !body.isJsonArray() || req.param("tid") == null)
			return null;
		int tid = Integer.parseInt(req.param("tid"));
		JsonObject theme = s.find("themes", "theme_id", tid);
		int amount = req.param("amount") == null ? 0 : Integer.parseInt(req.param("amount"));
		if (amount <= 0 && theme != null)
			amount = theme.get("quantity").getAsInt();
		int themeGender = theme == null ? 0 : gender(theme.get("gender").getAsString());
		List<List<Integer>> pools = new ArrayList<List<Integer>>();
		pools.add(new ArrayList<Integer>());
		pools.add(new ArrayList<Integer>());
		for (int n = 1; n <= amount; n++) {
			if (themeGender != 2 && (themeGender == 1 || n % 2 == 1))
				pools.get(0).add(n);
			if (themeGender != 1 && (themeGender == 2 || n % 2 == 0))
				pools.get(1).add(n);
		}
		int[] used = new int[2];
		JsonArray out = new JsonArray();
		for (JsonElement e : body.getAsJsonArray()) {
			String name;
			int g = 0;
			if (e.isJsonObject()) {
				name = e.getAsJsonObject().get("name").getAsString();
				if (v2 && e.getAsJsonObject().has("gender"))
					g = e.getAsJsonObject().get("gender").getAsInt();
			} else {
				name = e.getAsString();
			}
			if (g != 1 && g != 2)
				g = knownGender(s, name);
			if (g == 0)
				g = themeGender == 0 ? 1 : themeGender;
			List<Integer> pool = pools.get(g - 1), other = pools.get(2 - g);
			if (pool.isEmpty())
				continue;
			JsonObject o = new JsonObject();
			o.addProperty("name", name);
			o.addProperty("file", pool.get(used[g - 1]++ % pool.size()));
			if (v2) {
				o.addProperty("gender", g);
				if (!other.isEmpty())
					o.addProperty("file2", other.get(used[g - 1] % other.size()));
			}
			out.add(o);
		}
		return out;
	}

	static int gender(String g) {
		return g.equals("m") ? 1 : g.equals("f") ? 2 : 0;
	}

	/** The gender of the server's user, or else any SNS friend, of that name; 0 if none. */
	static int knownGender(StubServer s, String name) {
		JsonObject u = s.find("users", "name", name);
		if (u != null)
			return gender(u.get("gender").getAsString());
		for (java.util.Map.Entry<String, JsonElement> a : s.state.getAsJsonObject("accounts").entrySet()) {
			for (JsonElement f : a.getValue().getAsJsonObject().getAsJsonArray("friends")) {
				if (f.getAsJsonObject().get("name").getAsString().equals(name))
					return gender(f.getAsJsonObject().get("gender").getAsString());
			}
		}
		return 0;
	}

	/**
	 * Posts msg and pic_url for each network whose token is sent (wtoken Weibo, rtoken Renren,
	 * qtoken QQ): 0 and a record in "shares" when the token is the stand-in account's, else 1.
	 */
	static Object share(StubServer.Request req) {
		StubServer s = req.server;
		JsonElement body = req.json();
		if (body == null || !body.isJsonObject())
			return null;
		JsonObject in = body.getAsJsonObject();
		return post(s, in, in.get("msg"), in.get("pic_url"));
	}

	/**
	 * For each network whose token is in the request: 0 and a record of msg and pic_url in
	 * "shares" when the token is the stand-in account's, else 1.
	 */
	public static JsonObject post(StubServer s, JsonObject in, JsonElement msg, JsonElement pic) {
		JsonObject out = new JsonObject();
		String[][] nets = { { "wtoken", "weibo", "weibo" }, { "rtoken", "renren", "renren" }, { "qtoken", "qqweibo", "qq" } };
		for (String[] n : nets) {
			if (!in.has(n[0]))
				continue;
			JsonObject account = s.state.getAsJsonObject("accounts").getAsJsonObject(n[2]);
			boolean ok = account.get("token").getAsString().equals(in.get(n[0]).getAsString());
			if (ok) {
				JsonObject rec = new JsonObject();
				rec.addProperty("network", n[1]);
				rec.add("uid", account.get("uid"));
				rec.add("msg", msg);
				if (pic != null)
					rec.add("pic_url", pic);
				s.list("shares").add(rec);
			}
			out.addProperty(n[1], ok ? 0 : 1);
		}
		return out;
	}
}
