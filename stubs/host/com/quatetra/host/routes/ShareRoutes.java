/*
 * Stands in for the backend's SNS posting: share_avatar (a user's avatar with a text) and
 * taotao/v1/share_sns (a text and picture, link, title) post to each network whose token comes in
 * (wtoken, rtoken, qtoken), kept in the state's "sns_posts"; share_text gives the share texts of
 * the seed's "share_texts" by type; set_renren_avatar keeps the posted picture as the Renren
 * account's avatar ("renren_avatars"). A token that is not the account's posts nothing.
 */
package com.quatetra.host.routes;

import java.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatetra.host.StubServer;

public class ShareRoutes {
	/** Token field, account in the seed, answer field. */
	static final String[][] NETWORKS = { { "wtoken", "weibo", "weibo" }, { "rtoken", "renren", "renren" },
			{ "qtoken", "qq", "qqweibo" } };

	public static void register(StubServer s) {
		s.route("POST", StubServer.BACKEND, "/app/v1/share_avatar", r -> post(s, r.json(), true));
		s.route("POST", StubServer.BACKEND, "/taotao/v1/share_sns", r -> post(s, r.json(), false));
		s.route("GET", StubServer.BACKEND, "/taotao/v1/share_text", r -> {
			JsonObject texts = s.state.getAsJsonObject("share_texts");
			return texts.has(r.param("type")) ? texts.get(r.param("type")) : null;
		});
		s.route("POST", StubServer.BACKEND, "/taotao/v1/set_renren_avatar", r -> {
			JsonObject a = s.state.getAsJsonObject("accounts").getAsJsonObject("renren");
			JsonObject o = new JsonObject();
			if (!a.get("token").getAsString().equals(r.param("rtoken")) || !r.parts.containsKey("bitmap")) {
				o.addProperty("result", 0);
				return o;
			}
			JsonObject set = new JsonObject();
			set.add("uid", a.get("uid"));
			set.addProperty("imei", r.param("imei"));
			set.addProperty("picture", Base64.getEncoder().encodeToString(r.parts.get("bitmap").data));
			s.list("renren_avatars").add(set);
			o.addProperty("result", 1);
			return o;
		});
	}

	/** Posts to each network whose token is the account's: 0 for it in the answer, 1 for a bad token. */
	static JsonObject post(StubServer s, JsonElement body, boolean avatar) {
		JsonObject in = body.getAsJsonObject(), out = new JsonObject();
		for (String[] n : NETWORKS) {
			if (!in.has(n[0]))
				continue;
			JsonObject a = s.state.getAsJsonObject("accounts").getAsJsonObject(n[1]);
			if (!a.get("token").getAsString().equals(in.get(n[0]).getAsString())) {
				out.addProperty(n[2], 1);
				continue;
			}
			JsonObject p = new JsonObject();
			p.addProperty("network", n[1]);
			p.add("uid", a.get("uid"));
			if (avatar) {
				p.add("text", in.get("content"));
				JsonObject user = s.find("users", "id", in.get("id").getAsString());
				if (user != null)
					p.add("pic_url", user.get("avatar"));
			} else {
				p.add("text", in.get("msg"));
				for (String k : new String[] { "pic_url", "link", "title", "tid" })
					if (in.has(k))
						p.add(k, in.get(k));
			}
			s.list("sns_posts").add(p);
			out.addProperty(n[2], 0);
		}
		return out;
	}
}
