/*
 * Stands in for the show feed's backend (feed_show v1 and v2), one state behind every backend
 * host name: posts under "feeds" (ids from "feed_next_id"), comments under "feed_comments" (ids
 * from "comment_next_id"; a like is a comment of type 100, text "赞"), the unread comments and
 * likes of each poster under "feed_notices", reports under "feed_complaints". A post is answered
 * with is_mylikes, last_comments and total_cnt worked out for the asking tid. The name and avatar
 * of a tid ("w", "q" or "r" and an SNS uid) come from the seed's SNS accounts and their friends.
 */
package com.quatetra.host.routes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatetra.host.StubServer;
import com.quatetra.host.StubServer.Request;

public class FeedRoutes {
	static final int PAGE = 5, COMMENT_PAGE = 10, LAST_COMMENTS = 3;

	public static void register(StubServer s) {
		String p = "/feed_show/v\\d/";
		s.route("GET", StubServer.BACKEND, p + "my_feeds", req -> feeds(req, false));
		s.route("GET", StubServer.BACKEND, p + "my_submits", req -> feeds(req, true));
		s.route("GET", StubServer.BACKEND, p + "get_feed", FeedRoutes::getFeed);
		s.route("GET", StubServer.BACKEND, p + "transfer_user", FeedRoutes::transfer);
		s.route("GET", StubServer.BACKEND, p + "delete_feeds", FeedRoutes::delete);
		s.route("GET", StubServer.BACKEND, p + "complain_feed", FeedRoutes::complain);
		s.route("GET", StubServer.BACKEND, p + "new_comment", FeedRoutes::notices);
		s.route("GET", StubServer.BACKEND, p + "add_likes", req -> addComment(req, 100));
		s.route("GET", StubServer.BACKEND, p + "add_comment", req -> addComment(req, 0));
		s.route("GET", StubServer.BACKEND, p + "get_comments", FeedRoutes::comments);
		s.route("GET", StubServer.BACKEND, p + "get_cmts_by_ids", FeedRoutes::commentsByIds);
	}

	/** name and avatar of a tid: an SNS account or friend of the seed, else the tid itself. */
	public static JsonObject user(StubServer s, String tid) {
		JsonObject accounts = s.state.getAsJsonObject("accounts");
		for (String net : accounts.keySet()) {
			String prefix = net.equals("qq") ? "q" : net.equals("renren") ? "r" : "w";
			JsonObject a = accounts.getAsJsonObject(net);
			List<JsonElement> people = new ArrayList<JsonElement>();
			people.add(a);
			a.getAsJsonArray("friends").forEach(people::add);
			for (JsonElement e : people) {
				JsonObject o = e.getAsJsonObject();
				String id = o.has("uid") ? o.get("uid").getAsString() : o.get("id").getAsString();
				if (tid.equals(prefix + id))
					return named(o.get("name").getAsString(), o.get("avatar").getAsString());
			}
		}
		return named(tid, "http://img.example/user/" + tid + ".jpg");
	}

	static JsonObject named(String name, String avatar) {
		JsonObject o = new JsonObject();
		o.addProperty("name", name);
		o.addProperty("avatar", avatar);
		return o;
	}

	/** The next id of a counter in the state. */
	public static int next(StubServer s, String counter) {
		int id = s.state.has(counter) ? s.state.get(counter).getAsInt() : 1;
		s.state.addProperty(counter, id + 1);
		return id;
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	static int num(Request req, String name, int dflt) {
		try {
			return Integer.parseInt(req.param(name));
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	static String str(JsonObject o, String field) {
		return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
	}

	static JsonObject result(String result) {
		JsonObject o = new JsonObject();
		o.addProperty("result", result);
		return o;
	}

	/** The comments of a post, newest first. */
	static List<JsonObject> commentsOf(StubServer s, int fid) {
		List<JsonObject> li = new ArrayList<JsonObject>();
		for (JsonElement e : s.list("feed_comments")) {
			if (e.getAsJsonObject().get("fid").getAsInt() == fid)
				li.add(e.getAsJsonObject());
		}
		li.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
		return li;
	}

	/** A comment as answered: with its post's picture. */
	static JsonObject comment(StubServer s, JsonObject c) {
		JsonObject o = c.deepCopy();
		JsonObject feed = s.find("feeds", "id", c.get("fid").getAsInt());
		if (feed != null) {
			String path = feed.getAsJsonObject("file").get("file_path").getAsString();
			o.addProperty("file_path", path);
			o.addProperty("thumbnail_file_path", path);
		}
		return o;
	}

	/** A post as seen by viewer: its last comments, their count, and whether viewer liked it. */
	static JsonObject post(StubServer s, JsonObject f, String viewer) {
		JsonObject o = f.deepCopy();
		List<JsonObject> li = commentsOf(s, f.get("id").getAsInt());
		JsonArray last = new JsonArray();
		int liked = 0;
		for (JsonObject c : li) {
			if (last.size() < LAST_COMMENTS)
				last.add(comment(s, c));
			if (c.get("type").getAsInt() == 100 && str(c, "tid").equals(viewer))
				liked = 1;
		}
		o.add("last_comments", last);
		o.addProperty("total_cnt", li.size());
		o.addProperty("is_mylikes", liked);
		return o;
	}

	/** my_feeds: everyone's posts; my_submits: the posts of tid. Newest first, a page below before_id. */
	static Object feeds(Request req, boolean own) {
		StubServer s = req.server;
		String tid = req.param("tid");
		int before = num(req, "before_id", Integer.MAX_VALUE);
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonElement e : s.list("feeds"))
			all.add(e.getAsJsonObject());
		all.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
		JsonArray out = new JsonArray();
		for (JsonObject f : all) {
			if (out.size() < PAGE && f.get("id").getAsInt() < before && (!own || str(f, "tid").equals(tid)))
				out.add(post(s, f, tid));
		}
		return out;
	}

	static Object getFeed(Request req) {
		JsonObject f = req.server.find("feeds", "id", num(req, "fid", 0));
		if (f == null)
			return result("error");
		JsonObject o = result("ok");
		o.add("feed", post(req.server, f, ""));
		return o;
	}

	/** Moves what a device posted under its imei tid (posts, comments, notices) to its SNS tid2. */
	static Object transfer(Request req) {
		StubServer s = req.server;
		String from = req.param("tid"), to = req.param("tid2");
		if (from == null || to == null || to.isEmpty() || to.equals("null"))
			return result("error");
		JsonObject who = user(s, to);
		for (String key : new String[] { "feeds", "feed_comments", "feed_notices" }) {
			for (JsonElement e : s.list(key)) {
				JsonObject o = e.getAsJsonObject();
				if (str(o, "tid").equals(from)) {
					o.addProperty("tid", to);
					if (o.has("name")) {
						o.add("name", who.get("name"));
						o.add("avatar", who.get("avatar"));
					}
				}
			}
		}
		return result("ok");
	}

	/** Deletes those of the posts fids that are tid's, with their comments and notices. */
	static Object delete(Request req) {
		StubServer s = req.server;
		String tid = req.param("tid");
		JsonArray out = new JsonArray();
		for (String id : String.valueOf(req.param("fids")).split(",")) {
			JsonObject f = s.find("feeds", "id", id.trim());
			boolean mine = f != null && str(f, "tid").equals(tid);
			if (mine) {
				s.list("feeds").remove(f);
				for (JsonObject c : commentsOf(s, f.get("id").getAsInt()))
					s.list("feed_comments").remove(c);
			}
			JsonObject o = new JsonObject();
			o.addProperty("id", id.trim());
			o.addProperty("deleted", mine ? 1 : 0);
			out.add(o);
		}
		JsonArray notices = s.list("feed_notices");
		for (int i = notices.size() - 1; i >= 0; i--) {
			if (s.find("feed_comments", "id", str(notices.get(i).getAsJsonObject(), "cid")) == null)
				notices.remove(i);
		}
		JsonObject o = new JsonObject();
		o.add("feeds", out);
		return o;
	}

	static Object complain(Request req) {
		StubServer s = req.server;
		JsonObject f = s.find("feeds", "id", num(req, "fid", 0));
		if (f == null)
			return result("error");
		JsonObject c = new JsonObject();
		c.addProperty("fid", f.get("id").getAsInt());
		c.addProperty("tid", req.param("tid"));
		c.addProperty("reason", req.param("reason"));
		s.list("feed_complaints").add(c);
		return result("ok");
	}

	/** The unread comments and likes of tid: op cnt (their count), get (their ids), remove (cids). */
	static Object notices(Request req) {
		StubServer s = req.server;
		String tid = req.param("tid"), op = req.param("op");
		List<String> gone = Arrays.asList(String.valueOf(req.param("cids")).split(","));
		List<String> ids = new ArrayList<String>();
		JsonArray list = s.list("feed_notices");
		for (int i = list.size() - 1; i >= 0; i--) {
			JsonObject n = list.get(i).getAsJsonObject();
			if (!str(n, "tid").equals(tid))
				continue;
			if ("remove".equals(op) && gone.contains(str(n, "cid")))
				list.remove(i);
			else
				ids.add(str(n, "cid"));
		}
		JsonObject o = result("ok");
		if ("cnt".equals(op))
			o.addProperty("cnt", ids.size());
		else if ("get".equals(op))
			o.addProperty("cid_list", String.join(",", ids));
		return o;
	}

	static void notify(StubServer s, String tid, JsonObject c) {
		if (!tid.isEmpty() && !tid.equals(str(c, "tid"))) {
			JsonObject n = new JsonObject();
			n.addProperty("tid", tid);
			n.addProperty("cid", c.get("id").getAsInt());
			s.list("feed_notices").add(n);
		}
	}

	/** add_comment (text, reply_to a comment id) and add_likes (type 100, once per tid). */
	static Object addComment(Request req, int type) {
		StubServer s = req.server;
		String tid = req.param("tid"), text = type == 100 ? "赞" : req.param("text");
		JsonObject f = s.find("feeds", "id", num(req, "fid", 0));
		if (tid == null || tid.isEmpty() || tid.equals("null") || f == null || text == null || text.trim().isEmpty())
			return result("error");
		if (type == 100 && post(s, f, tid).get("is_mylikes").getAsInt() == 1)
			return result("liked");
		JsonObject who = user(s, tid);
		JsonObject c = new JsonObject();
		c.addProperty("id", next(s, "comment_next_id"));
		c.addProperty("fid", f.get("id").getAsInt());
		c.addProperty("tid", tid);
		c.addProperty("type", type);
		c.addProperty("text", text);
		c.addProperty("crtime", now());
		c.add("name", who.get("name"));
		c.add("avatar", who.get("avatar"));
		JsonObject to = s.find("feed_comments", "id", num(req, "reply_to", 0));
		if (to != null && to.get("fid").getAsInt() != f.get("id").getAsInt())
			to = null;
		if (to != null) {
			c.addProperty("reply_to", to.get("id").getAsInt());
			c.add("reply_to_name", to.get("name"));
		}
		s.list("feed_comments").add(c);
		if (type == 100)
			f.addProperty("likes", (f.has("likes") ? f.get("likes").getAsInt() : 0) + 1);
		notify(s, str(f, "tid"), c);
		if (to != null && !str(to, "tid").equals(str(f, "tid")))
			notify(s, str(to, "tid"), c);
		JsonObject o = result("ok");
		o.add("name", who.get("name"));
		o.add("avatar", who.get("avatar"));
		if (to != null)
			o.add("reply_to_name", to.get("name"));
		o.add("comment", c);
		return o;
	}

	/** A post's comments below before_id (all when 0), newest first, a page at a time. */
	static Object comments(Request req) {
		StubServer s = req.server;
		int before = num(req, "before_id", 0);
		JsonArray out = new JsonArray();
		for (JsonObject c : commentsOf(s, num(req, "fid", 0))) {
			if (out.size() < COMMENT_PAGE && (before <= 0 || c.get("id").getAsInt() < before))
				out.add(comment(s, c));
		}
		JsonObject o = result("ok");
		o.add("comments", out);
		return o;
	}

	static Object commentsByIds(Request req) {
		StubServer s = req.server;
		JsonArray out = new JsonArray();
		for (String id : String.valueOf(req.param("cids")).split(",")) {
			JsonObject c = s.find("feed_comments", "id", id.trim());
			if (c != null)
				out.add(comment(s, c));
		}
		JsonObject o = result("ok");
		o.add("comments", out);
		return o;
	}
}
