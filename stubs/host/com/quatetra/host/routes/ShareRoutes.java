/*
 * Stands in for the backend's avatar share and share texts: share_avatar posts a user's avatar
 * with a text to each network whose token comes in (wtoken, rtoken, qtoken), kept in the state's
 * "shares" as GalleryRoutes keeps taotao/v1/share_sns (network, uid, msg, pic_url); a token that
 * is not the account's posts nothing. share_text gives the seed's "share_texts" of a type.
 */
package com.quatetra.host.routes;

import com.google.gson.JsonObject;
import com.quatetra.host.StubServer;

public class ShareRoutes {

	public static void register(StubServer s) {
		s.route("POST", StubServer.BACKEND, "/app/v1/share_avatar", r -> {
			JsonObject in = r.json().getAsJsonObject(), out = new JsonObject();
			JsonObject user = s.find("users", "id", in.get("id").getAsString());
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
					rec.add("msg", in.get("content"));
					if (user != null)
						rec.add("pic_url", user.get("avatar"));
					s.list("shares").add(rec);
				}
				out.addProperty(n[1], ok ? 0 : 1);
			}
			return out;
		});
		s.route("GET", StubServer.BACKEND, "/taotao/v1/share_text", r -> {
			JsonObject texts = s.state.getAsJsonObject("share_texts");
			return texts.has(r.param("type")) ? texts.get(r.param("type")) : null;
		});
	}
}
