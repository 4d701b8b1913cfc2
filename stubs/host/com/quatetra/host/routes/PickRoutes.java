/*
 * Stands in for the backend parts behind the gallery's side screens: the avatar search
 * (taotao/v1/search_avatar: the pictures of the themes whose name, author or category contains
 * the query, PAGE a page, as the theme packages have them), friends' avatar packs
 * (avatar/v1/get_fri_image_url: the friends' avatars of the account that tuid names, w/q/r and
 * its uid) and the font files (tp.avatarapp.example/ttf/<file>: a copy of the machine font that
 * the seed's "fonts" names for it).
 */
package com.quatetra.host.routes;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatetra.host.StubServer;

public class PickRoutes {
	static final int PAGE = 24;
	static final File FONTS = new File("/usr/share/fonts/truetype/dejavu");
	static final String[][] PREFIXES = { { "w", "weibo" }, { "q", "qq" }, { "r", "renren" } };

	public static void register(StubServer s) {
		s.route("GET", StubServer.BACKEND, "/taotao/v1/search_avatar", r -> {
			JsonArray all = search(s, r.param("query")), page = new JsonArray();
			int p = Math.max(1, Integer.parseInt(r.param("page")));
			for (int i = (p - 1) * PAGE; i < Math.min(all.size(), p * PAGE); i++)
				page.add(all.get(i));
			JsonObject o = new JsonObject();
			o.add("data", page);
			return o;
		});
		s.route("GET", StubServer.BACKEND, "/avatar/v1/get_fri_image_url", r -> {
			JsonArray urls = new JsonArray();
			String tuid = r.param("tuid") == null ? "" : r.param("tuid");
			for (String[] p : PREFIXES) {
				JsonObject a = s.state.getAsJsonObject("accounts").getAsJsonObject(p[1]);
				if (tuid.equals(p[0] + a.get("uid").getAsString()))
					for (JsonElement f : a.getAsJsonArray("friends"))
						urls.add(f.getAsJsonObject().get("avatar"));
			}
			JsonObject o = new JsonObject();
			o.add("urls", urls);
			return o;
		});
		s.route("GET", "tp\\.avatarapp\\.example", "/ttf/(.+)", r -> {
			JsonObject fonts = s.state.getAsJsonObject("fonts");
			String file = r.match.group(1);
			return fonts.has(file) ? Files.readAllBytes(new File(FONTS, fonts.get(file).getAsString()).toPath()) : null;
		});
	}

	/** The picture URLs of every theme whose name, author or one of whose categories contains the query, in theme order. */
	static JsonArray search(StubServer s, String query) {
		JsonArray out = new JsonArray();
		if (query == null || query.isEmpty())
			return out;
		for (JsonElement e : s.list("themes")) {
			JsonObject t = e.getAsJsonObject();
			int id = t.get("theme_id").getAsInt();
			StringBuilder words = new StringBuilder(t.get("theme_name").getAsString()).append(' ').append(t.get("author").getAsString());
			for (JsonElement c : s.list("categories"))
				if (c.getAsJsonObject().getAsJsonArray("themes").contains(t.get("theme_id")))
					words.append(' ').append(c.getAsJsonObject().get("category_name").getAsString());
			if (words.indexOf(query) < 0)
				continue;
			for (int n = 1; n <= t.get("quantity").getAsInt(); n++)
				out.add(String.format(Locale.US, "http://img.example/avatar_theme/package/%04d/%04d.jpg", id, n));
		}
		return out;
	}
}
