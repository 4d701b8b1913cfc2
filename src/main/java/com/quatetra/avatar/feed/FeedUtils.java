package com.quatetra.avatar.feed;

import com.quatetra.model.CommentItem;
import com.quatetra.model.FeedItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text and URL helpers shared by the feed screens. Feed times come from the server as
 * "yyyy-MM-dd HH:mm:ss"; picture paths are relative to the feed host unless already a URL.
 */
public class FeedUtils {

	static final String FEED_IMG_HOST = "http://api.feedhost.example/";

	public static String getFeedImgUrl(String path) {
		if (path == null || path.startsWith("http")) {
			return path;
		}
		return FEED_IMG_HOST + (path.startsWith("/") ? path.substring(1) : path);
	}

	/**
	 * Null when the text is missing or not in the server's format.
	 */
	public static Date parseDataString(String s) {
		if (s == null) {
			return null;
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * How long ago, for lists: under a minute, minutes, hours, yesterday, then the date.
	 */
	public static String getDateShow(Date date) {
		if (date == null) {
			return "";
		}
		long min = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (min < 1) {
			return "刚刚";
		} else if (min < 60) {
			return min + "分钟前";
		} else if (min < 24 * 60) {
			return (min / 60) + "小时前";
		} else if (min < 48 * 60) {
			return "昨天";
		}
		return new SimpleDateFormat("MM-dd", Locale.US).format(date);
	}

	public static String formatDate(Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
	}

	public static String getCommCont(String name, String text) {
		return name + "：" + text;
	}

	public static String getCommWithReply(String name, String replyToName) {
		return name + " 回复 " + replyToName;
	}

	public static String getCommWithReplyAndCont(String name, String replyToName, String text) {
		return getCommWithReply(name, replyToName) + "：" + text;
	}

	/**
	 * The smallest comment id the item holds, the point older comments are asked for from; 0
	 * when it holds none.
	 */
	public static int getMinCommentId(FeedItem item) {
		int min = 0;
		if (item.last_comments != null) {
			for (CommentItem ci : item.last_comments) {
				if (min == 0 || ci.id < min) {
					min = ci.id;
				}
			}
		}
		return min;
	}
}
