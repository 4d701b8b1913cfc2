package com.quatetra.avatar.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quatetra.avatar.R;
import com.quatetra.avatar.ui.design.DesignActivity;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 25-27: the show feed, a post's detail, new comments and likes, against the stub server. */
public class FeedJobTest extends FeedJobBase {
	static final String API = "http://api.feedhost.example/feed_show/";

	FeedShowActivity feed() {
		return start(FeedShowActivity.class, new Intent(app, FeedShowActivity.class));
	}

	List<String> descriptions(FeedShowActivity a) {
		List<String> li = new ArrayList<String>();
		for (int i = 0; i < a.mAdapter.getCount(); i++)
			li.add(text(row(a, i), R.id.header_content));
		return li;
	}

	/** The texts of a row's comments panel. */
	List<String> panel(View row) {
		LinearLayout ll = (LinearLayout) row.findViewById(R.id.comm_list);
		List<String> li = new ArrayList<String>();
		for (int i = 0; i < ll.getChildCount(); i++)
			li.add(((TextView) ll.getChildAt(i)).getText().toString());
		return li;
	}

	/** Name and text of each comment row in a post's detail. */
	List<String> comments(FeedDetailActivity d) {
		List<String> li = new ArrayList<String>();
		for (int i = 0; i < d.mAdapter.getCount(); i++) {
			View v = d.mAdapter.getView(i, null, d.mList);
			li.add(text(v, R.id.name) + "|" + text(v, R.id.content));
		}
		return li;
	}

	JsonObject comment(int id) {
		return host.server().find("feed_comments", "id", id);
	}

	@Test
	public void feedListsLoadRefreshPageAndLike() {
		login();
		FeedShowActivity a = feed();
		assertEquals(Arrays.asList("今天的我", "星空", "熊猫来了", "水墨风", "樱花季"), descriptions(a));
		assertEquals(Arrays.asList("张伟：再来一张", "李娜： ", "王芳 回复 李娜：头像淘淘"), panel(row(a, 0)));
		a.onPullUpToRefresh(a.mPullToRefreshListView);
		settle();
		assertEquals(6, a.mAdapter.getCount());
		assertEquals("周末的新头像", text(row(a, 5), R.id.header_content));

		post(LINA, "新头像来了");
		a.onPullDownToRefresh(a.mPullToRefreshListView);
		settle();
		assertEquals(Arrays.asList("新头像来了", "今天的我", "星空", "熊猫来了", "水墨风"), descriptions(a));

		View r = row(a, 2);
		r.findViewById(R.id.like_btn).performClick();
		settle();
		assertEquals("1", text(row(a, 2), R.id.heart_btn));
		assertEquals("已赞", text(row(a, 2), R.id.like_btn));
		assertEquals(Arrays.asList("weibo_standin： "), panel(row(a, 2)));
		assertEquals(1, host.server().find("feeds", "id", 5).get("likes").getAsInt());
		assertEquals(ME, comment(6).get("tid").getAsString());
		assertEquals(100, comment(6).get("type").getAsInt());

		post(ME, "我的第一张");
		a.findViewById(R.id.header_text).performClick();
		a.findViewById(R.id.header_menu).performClick();
		settle();
		assertEquals("我的作品", text(a.getWindow().getDecorView(), R.id.header_text));
		assertEquals(Arrays.asList("我的第一张"), descriptions(a));
	}
}
