/*
 * Stands in for the backend's settings switches: whether a user's set avatars are shown to others
 * (app/v1/contact_avatar/switch, kept by setter id in "avatar_shown"), the push notice switches
 * of a device (taotao/v1/theme_avatar_switch: sw_theme, sw_avatar by imei, in "notice_switches";
 * read back when neither comes in) and of a show account (feed_show/v1/switch and
 * get_switch_info: sw_show by tid, in "show_switches"). Switches are on until set.
 */
package com.quatetra.host.routes;

import com.google.gson.JsonObject;
import com.quatetra.host.StubServer;

public class SettingsRoutes {

	public static void register(StubServer s) {
		s.route("GET", StubServer.BACKEND, "/app/v1/contact_avatar/switch", r -> {
			JsonObject o = map(s, "avatar_shown", r.param("setter_id"));
			o.addProperty("val", Integer.parseInt(r.param("val")));
			return o;
		});
		s.route("GET", StubServer.BACKEND, "/taotao/v1/theme_avatar_switch", r -> {
			if (r.param("imei") == null || r.param("imei").isEmpty())
				return null;
			JsonObject o = map(s, "notice_switches", r.param("imei"));
			for (String k : new String[] { "sw_theme", "sw_avatar" }) {
				if (r.param(k) != null)
					o.addProperty(k, Integer.parseInt(r.param(k)));
				else if (!o.has(k))
					o.addProperty(k, 1);
			}
			return o;
		});
		s.route("GET", StubServer.BACKEND, "/feed_show/v1/switch", r -> {
			JsonObject o = map(s, "show_switches", r.param("tid"));
			o.addProperty("sw_show", Integer.parseInt(r.param("sw_show")));
			o.addProperty("imei", r.param("imei"));
			return o;
		});
		s.route("GET", StubServer.BACKEND, "/feed_show/v1/get_switch_info", r -> {
			JsonObject o = map(s, "show_switches", r.param("tid"));
			if (!o.has("sw_show"))
				o.addProperty("sw_show", 1);
			return o;
		});
	}

	/** The object under key in the state's object name, made when absent. */
	static JsonObject map(StubServer s, String name, String key) {
		if (!s.state.has(name))
			s.state.add(name, new JsonObject());
		JsonObject m = s.state.getAsJsonObject(name);
		if (!m.has(key))
			m.add(key, new JsonObject());
		return m.getAsJsonObject(key);
	}
}
