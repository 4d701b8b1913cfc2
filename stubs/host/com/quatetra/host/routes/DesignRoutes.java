/*
 * Stands in for the backend the design screens talk to: the sticker pictures on cdn.example, the
 * mood text and name card pages that the editor turns into QR codes, posting a design to the show
 * feed (kept in the state's "feeds" with ids from "feed_next_id", the picture served back at its
 * file_path), sharing it to the SNS networks (share_show, kept in "sns_posts") and
 * setting it as the Renren avatar (kept in "renren_avatars").
 */
package com.quatetra.host.routes;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatetra.host.StubServer;

public class DesignRoutes {
	static final String API = "http://api.avatar.example/taotao/v1/";

	public static void register(StubServer s) {
		s.route("GET", "cdn\\.example", "/jb(_img)?/jb\\d{3}\\.png", req -> sticker(req.path.replaceAll("\\D", "")));
		s.route("POST", StubServer.BACKEND, "/taotao/v1/post_mood_text", req -> {
			JsonElement body = req.json();
			if (body == null || !body.isJsonObject() || !body.getAsJsonObject().has("text"))
				return error("no text");
			JsonObject mood = add(s, "moods", "imei", req.param("imei"));
			mood.addProperty("text", body.getAsJsonObject().get("text").getAsString());
			return url("mood/" + mood.get("id").getAsInt());
		});
		s.route("GET", StubServer.BACKEND, "/taotao/v1/mood/(\\d+)", req -> {
			JsonObject mood = s.find("moods", "id", req.match.group(1));
			return mood == null ? null : page(mood.get("text").getAsString());
		});
		s.route("*", StubServer.BACKEND, "/taotao/v1/avatar_card", req -> {
			String owner = req.param("imei") + "|" + req.param("phone") + "|" + req.param("u_a_id");
			JsonObject card = s.find("cards", "owner", owner);
			if (req.method.equals("GET"))
				return card == null ? error("no card") : card;
			JsonElement body = req.json();
			if (body == null || !body.isJsonObject() || !body.getAsJsonObject().has("cardinfo"))
				return error("no cardinfo");
			if (card == null)
				card = add(s, "cards", "owner", owner);
			card.add("cardinfo", body.getAsJsonObject().get("cardinfo"));
			return url("card/" + card.get("id").getAsInt());
		});
		s.route("GET", StubServer.BACKEND, "/taotao/v1/card/(\\d+)", req -> {
			JsonObject card = s.find("cards", "id", req.match.group(1));
			if (card == null)
				return null;
			StringBuilder sb = new StringBuilder();
			for (String k : card.getAsJsonObject("cardinfo").keySet())
				sb.append(k).append(": ").append(card.getAsJsonObject("cardinfo").get(k).getAsString()).append("<br>");
			return page(sb.toString());
		});
		s.route("POST", StubServer.BACKEND, "/feed_show/v1/add_feed", req -> {
			String tid = req.param("tid");
			StubServer.Part pic = req.parts.get("pic");
			if (tid == null || tid.isEmpty() || pic == null || pic.data.length == 0)
				return error("tid and pic needed");
			int id = s.state.has("feed_next_id") ? s.state.get("feed_next_id").getAsInt() : 1;
			for (JsonElement e : s.list("feeds"))
				id = Math.max(id, e.getAsJsonObject().get("id").getAsInt() + 1);
			s.state.addProperty("feed_next_id", id + 1);
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			JsonObject file = new JsonObject();
			file.addProperty("id", id);
			file.addProperty("file_path", "feed_img/" + id + ".jpg");
			file.addProperty("description", req.param("description"));
			file.addProperty("tid", tid);
			file.addProperty("crtime", now);
			JsonObject feed = new JsonObject();
			feed.addProperty("id", id);
			feed.addProperty("tid", tid);
			feed.addProperty("crtime", now);
			feed.addProperty("file_id", id);
			feed.add("file", file);
			feed.addProperty("likes", 0);
			feed.addProperty("is_mylikes", 0);
			feed.add("last_comments", new JsonArray());
			feed.addProperty("total_cnt", 0);
			JsonObject acc = account(s, tid);
			feed.addProperty("name", acc == null ? tid : acc.get("name").getAsString());
			feed.addProperty("avatar", acc == null ? "" : acc.get("avatar").getAsString());
			s.list("feeds").add(feed);
			picStore(s).addProperty(String.valueOf(id), Base64.getEncoder().encodeToString(pic.data));
			JsonObject ok = new JsonObject();
			ok.addProperty("result", "ok");
			ok.addProperty("id", id);
			return ok;
		});
		s.route("GET", ".*", "/feed_img/(\\d+)\\.jpg", req -> {
			JsonElement b = picStore(s).get(req.match.group(1));
			return b == null ? null : Base64.getDecoder().decode(b.getAsString());
		});
		s.route("POST", StubServer.BACKEND, "/taotao/v1/share_show", req -> {
			StubServer.Part pic = req.parts.get("bitmap");
			if (pic == null || pic.data.length == 0)
				return error("no bitmap");
			JsonObject out = new JsonObject();
			String[][] nets = { { "wtoken", "weibo", "weibo" }, { "rtoken", "renren", "renren" }, { "qtoken", "qq", "qqweibo" } };
			for (String[] n : nets) {
				String token = req.param(n[0]);
				if (token == null)
					continue;
				JsonObject acc = s.state.getAsJsonObject("accounts").getAsJsonObject(n[1]);
				boolean valid = acc.get("token").getAsString().equals(token);
				if (valid) {
					JsonObject post = add(s, "sns_posts", "network", n[1]);
					post.addProperty("uid", acc.get("uid").getAsString());
					post.addProperty("msg", req.param("msg"));
					post.addProperty("pic_bytes", pic.data.length);
				}
				out.addProperty(n[2], valid ? 0 : 21332);
			}
			return out;
		});
		s.route("POST", StubServer.BACKEND, "/taotao/v1/set_renren_avatar", req -> {
			JsonObject acc = s.state.getAsJsonObject("accounts").getAsJsonObject("renren");
			StubServer.Part pic = req.parts.isEmpty() ? null : req.parts.values().iterator().next();
			JsonObject out = new JsonObject();
			if (pic == null || pic.data.length == 0 || !acc.get("token").getAsString().equals(req.param("rtoken"))) {
				out.addProperty("result", 0);
				return out;
			}
			JsonObject set = add(s, "renren_avatars", "uid", acc.get("uid").getAsString());
			set.addProperty("imei", req.param("imei"));
			set.addProperty("picture", Base64.getEncoder().encodeToString(pic.data));
			out.addProperty("result", 1);
			return out;
		});
	}

	/** Adds an object with the next id of the list, and one field, to list key; returns it. */
	static JsonObject add(StubServer s, String key, String field, String value) {
		JsonObject o = new JsonObject();
		o.addProperty("id", s.list(key).size() + 1);
		o.addProperty(field, value);
		s.list(key).add(o);
		return o;
	}

	static JsonObject picStore(StubServer s) {
		if (!s.state.has("feed_pics"))
			s.state.add("feed_pics", new JsonObject());
		return s.state.getAsJsonObject("feed_pics");
	}

	/** The stand-in SNS account a show uid (w, q or r and the account's uid) names, or null. */
	static JsonObject account(StubServer s, String tid) {
		String net = tid.startsWith("w") ? "weibo" : tid.startsWith("q") ? "qq" : tid.startsWith("r") ? "renren" : null;
		JsonObject acc = net == null ? null : s.state.getAsJsonObject("accounts").getAsJsonObject(net);
		return acc != null && acc.get("uid").getAsString().equals(tid.substring(1)) ? acc : null;
	}

	static JsonObject url(String path) {
		JsonObject o = new JsonObject();
		o.addProperty("url", API + path);
		return o;
	}

	static JsonObject error(String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("error", msg);
		return o;
	}

	static StubServer.Response page(String body) {
		byte[] b = ("<html><body>" + body + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
		return new StubServer.Response(200, "text/html; charset=utf-8", b);
	}

	/** A transparent PNG with a disc in the middle, its colour following the sticker's number. */
	static byte[] sticker(String name) throws Exception {
		BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.8f, 0.9f)));
		g.fillOval(20, 20, 80, 80);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
