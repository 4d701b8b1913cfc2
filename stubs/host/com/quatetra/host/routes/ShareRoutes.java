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
			JsonObject in = r.json().getAsJsonObject();
			JsonObject user = s.find("users", "id", in.get("id").getAsString());
			return GalleryRoutes.post(s, in, in.get("content"), user == null ? null : user.get("avatar"));
		});
		s.route("GET", StubServer.BACKEND, "/taotao/v1/share_text", r -> {
			JsonObject texts = s.state.getAsJsonObject("share_texts");
			return texts.has(r.param("type")) ? texts.get(r.param("type")) : null;
		});
	}
}
