/*
 * Drives the show feed and the screens it opens under Robolectric, against the stub server that
 * the base's Host rule runs. Most tests call login(), open FeedShowActivity through feed(), click
 * views, and call settle() so that background tasks and the main looper have finished before
 * anything is checked. Each test then checks both what the adapters draw and what the server
 * stored, through host.server().find and list. Some tests first seed the server, with post() or
 * with direct backend calls made as another client, so that the screen finds that data when it
 * loads.
 */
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
import com.quatetra.host.StubServer;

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
	/**
	 * Base for the direct backend requests made through call(); each test appends a v1/ or v2/
	 * path and its query.
	 */
	static final String API = "http://api.feedhost.example/feed_show/";

	FeedShowActivity feed() {
		// start() sets the activity up and then settles, so the first page has loaded before this
		// returns.
		return start(FeedShowActivity.class, new Intent(app, FeedShowActivity.class));
	}

	List<String> descriptions(FeedShowActivity a) {
		// Each row is drawn fresh with getView and a null convertView, so the texts follow the
		// adapter's current order and data.
		List<String> li = new ArrayList<String>();
		for (int i = 0; i < a.mAdapter.getCount(); i++)
			li.add(text(row(a, i), R.id.header_content));
		return li;
	}

	/** The texts of a row's comments panel. */
	List<String> panel(View row) {
		LinearLayout ll = (LinearLayout) row.findViewById(R.id.comm_list);
		List<String> li = new ArrayList<String>();
		// Every child of comm_list is cast to TextView; any other kind of child view would throw
		// ClassCastException here.
		for (int i = 0; i < ll.getChildCount(); i++)
			li.add(((TextView) ll.getChildAt(i)).getText().toString());
		return li;
	}

	/** Name and text of each comment row in a post's detail. */
	List<String> comments(FeedDetailActivity d) {
		List<String> li = new ArrayList<String>();
		for (int i = 0; i < d.mAdapter.getCount(); i++) {
			View v = d.mAdapter.getView(i, null, d.mList);
			// Name and content are joined with "|", so a comment with empty text reads as "李娜|".
			li.add(text(v, R.id.name) + "|" + text(v, R.id.content));
		}
		return li;
	}

	JsonObject comment(int id) {
		// Reads the comment record straight from the stub server's feed_comments list, matched on
		// its id.
		return host.server().find("feed_comments", "id", id);
	}

	@Test
	public void feedListsLoadRefreshPageAndLike() {
		login();
		FeedShowActivity a = feed();
		assertEquals(Arrays.asList("今天的我", "星空", "熊猫来了", "水墨风", "樱花季"), descriptions(a));
		// Row 0's panel lists that post's first comments; a comment with no text still shows its
		// name followed by the full-width colon.
		assertEquals(Arrays.asList("张伟：再来一张", "李娜： ", "王芳 回复 李娜：头像淘淘"), panel(row(a, 0)));
		// Pulling up appends the next page, so the count grows from 5 to 6.
		a.onPullUpToRefresh(a.mPullToRefreshListView);
		settle();
		assertEquals(6, a.mAdapter.getCount());
		assertEquals("周末的新头像", text(row(a, 5), R.id.header_content));

		post(LINA, "新头像来了");
		// Pulling down reloads only the first page, so the appended sixth row is gone and the new
		// post leads the five rows.
		a.onPullDownToRefresh(a.mPullToRefreshListView);
		settle();
		assertEquals(Arrays.asList("新头像来了", "今天的我", "星空", "熊猫来了", "水墨风"), descriptions(a));

		View r = row(a, 2);
		// After the refresh, row 2 is feed 5; liking it raises the count to 1 and also stores
		// comment 6, of type 100 with no text, from ME.
		r.findViewById(R.id.like_btn).performClick();
		settle();
		assertEquals("1", text(row(a, 2), R.id.heart_btn));
		assertEquals("已赞", text(row(a, 2), R.id.like_btn));
		assertEquals(Arrays.asList("weibo_standin： "), panel(row(a, 2)));
		assertEquals(1, host.server().find("feeds", "id", 5).get("likes").getAsInt());
		assertEquals(ME, comment(6).get("tid").getAsString());
		assertEquals(100, comment(6).get("type").getAsInt());

		post(ME, "我的第一张");
		// These two clicks switch the list to the user's own works, which holds only the post just
		// made by ME.
		a.findViewById(R.id.header_text).performClick();
		a.findViewById(R.id.header_menu).performClick();
		settle();
		assertEquals("我的作品", text(a.getWindow().getDecorView(), R.id.header_text));
		assertEquals(Arrays.asList("我的第一张"), descriptions(a));
	}

	@Test
	public void detailLoadsOlderCommentsLikesCommentsAndReplies() {
		login();
		FeedShowActivity a = feed();
		// The comment button opens the post's detail; i is kept so that the detail's result can be
		// handed back at the end.
		row(a, 0).findViewById(R.id.comment_btn).performClick();
		Intent i = started(a, FeedDetailActivity.class);
		FeedDetailActivity d = start(FeedDetailActivity.class, i);
		assertEquals(Arrays.asList("张伟|再来一张", "李娜|", "王芳 回复 李娜|头像淘淘"), comments(d));
		// The first pull-up adds the two older comments (3 + 2 = 5); the second finds none, shows
		// a toast and leaves the count at 5.
		d.onPullUpToRefresh(d.mPullToRefreshListView);
		settle();
		assertEquals(Arrays.asList("张伟|再来一张", "李娜|", "王芳 回复 李娜|头像淘淘", "李娜|哪里做的？", "张伟|好看"), comments(d));
		d.onPullUpToRefresh(d.mPullToRefreshListView);
		settle();
		assertEquals("没有更多评论了～！", ShadowToast.getTextOfLatestToast());
		assertEquals(5, d.mAdapter.getCount());

		// The heart raises feed 6 from 1 to 2 likes and also adds an empty comment row for the
		// like, so the list holds 6.
		d.mHeartBtn.performClick();
		settle();
		assertEquals("2", d.mHeartBtn.getText().toString());
		assertEquals(2, host.server().find("feeds", "id", 6).get("likes").getAsInt());

		d.et.setText("真好看");
		d.findViewById(R.id.btn_send).performClick();
		settle();
		// After the send there are 7 rows, so position 6 is the oldest, "张伟|好看"; tapping it sets a
		// reply hint aimed at 张伟.
		d.mAdapter.getView(6, null, d.mList).performClick();
		assertEquals("回复张伟", d.et.getHint().toString());
		d.et.setText("谢谢");
		d.findViewById(R.id.btn_send).performClick();
		settle();
		// New rows appear at the top, newest first: the reply, the plain comment, then the like's
		// empty row.
		assertEquals(Arrays.asList("weibo_standin 回复 张伟|谢谢", "weibo_standin|真好看", "weibo_standin|"), comments(d).subList(0, 3));
		assertEquals("真好看", comment(7).get("text").getAsString());
		assertFalse(comment(7).has("reply_to"));
		assertEquals(1, comment(8).get("reply_to").getAsInt());
		assertEquals("张伟", comment(8).get("reply_to_name").getAsString());

		d.findViewById(R.id.back_btn).performClick();
		// The feed gets the detail's result: 5 loaded comments + the like row + 2 sent = 8, with
		// the reply shown first in the panel.
		result(a, i, d);
		assertEquals("8", text(row(a, 0), R.id.comm_cnt_tv));
		assertEquals("weibo_standin 回复 张伟：谢谢", panel(row(a, 0)).get(0));
		assertEquals("2", text(row(a, 0), R.id.heart_btn));
	}

	@Test
	public void newCommentNoticeOpensThePostAndIsRemoved() throws Exception {
		login();
		// Seeds a post by ME, then has other users comment on it and like it through direct
		// backend calls, before the feed is opened.
		int mine = post(ME, "我的新作");
		call(API + "v2/add_comment?fid=" + mine + "&tid=" + LINA + "&reply_to=0&text=" + URLEncoder.encode("真好看", "utf-8"));
		call(API + "v2/add_likes?fid=" + mine + "&tid=w1900000101");
		FeedShowActivity a = feed();
		View notice = a.mNoticeView.findViewById(R.id.comm_notice);
		assertEquals(View.VISIBLE, notice.getVisibility());
		// The notice counts both events, the like and the comment.
		assertEquals("2", text(a.mNoticeView, R.id.tv_cnt));

		notice.performClick();
		FeedCommentActivity c = next(a, FeedCommentActivity.class);
		assertEquals(2, c.mAdapter.getCount());
		View like = c.mAdapter.getView(0, null, c.mList), comm = c.mAdapter.getView(1, null, c.mList);
		// The like comes first and has empty text; the comment follows with its text.
		assertEquals("张伟：", text(like, R.id.content));
		assertEquals("李娜：真好看", text(comm, R.id.content));
		comm.performClick();
		settle();
		// Tapping the comment opens the detail ready to reply to its author, finishes the comment
		// screen and clears the server's new-comment count.
		FeedDetailActivity d = next(c, FeedDetailActivity.class);
		assertEquals("回复李娜", d.et.getHint().toString());
		assertEquals("我的新作", text(d.getWindow().getDecorView(), R.id.header_content));
		assertTrue(c.isFinishing());
		assertEquals(0, call(API + "v2/new_comment?op=cnt&tid=" + ME).get("cnt").getAsInt());

		a.findViewById(R.id.header_menu).performClick();
		settle();
		a.findViewById(R.id.title_btn).performClick();
		// The message screen still lists both events after the notice has been cleared.
		FeedMessageActivity m = next(a, FeedMessageActivity.class);
		assertEquals(2, m.mAdapter.getCount());
		assertEquals("李娜：真好看", text(m.mAdapter.getView(1, null, null), R.id.content));
	}

	/** Opens row pos's share dialog once its picture has come, and picks item which. */
	AlertDialog share(FeedShowActivity a, int pos, int which) {
		View r = row(a, pos);
		// The share dialog is opened only once the row's picture has loaded, which is why this
		// waits on the ImageView's drawable.
		assertTrue(waitFor(() -> ((ImageView) r.findViewById(R.id.header_image)).getDrawable() != null));
		r.findViewById(R.id.share_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
		settle();
		// Item 6 opens a second, confirmation dialog, so that dialog is returned; for any other
		// item the list dialog itself is returned.
		return which == 6 ? (AlertDialog) ShadowAlertDialog.getLatestAlertDialog() : dialog;
	}

	@Test
	public void shareDialogSavesToAlbumDeletesOwnAndReportsOther() throws Exception {
		login();
		int mine = post(ME, "我的新作");
		FeedShowActivity a = feed();
		// Item 0 saves row 1's picture to the album as f106.jpg.
		share(a, 1, 0);
		Bitmap saved = BitmapFactory.decodeFile(Utils.getTaoaoAlbumFile("f106.jpg").getPath());
		byte[] served = StubServer.picture("api.feedhost.example/feed_pic/106.jpg");
		int want = BitmapFactory.decodeByteArray(served, 0, served.length).getPixel(80, 80), got = saved.getPixel(80, 80);
		assertEquals(160, saved.getWidth());
		// JPEG re-encoding can shift colours, so the pixel at (80, 80) only has to match the
		// served picture within 24 in red plus green.
		assertTrue(Math.abs(Color.red(want) - Color.red(got)) + Math.abs(Color.green(want) - Color.green(got)) < 24);

		// On the user's own post (row 0), item 6 asks to delete it; confirming removes it from the
		// server, so row 0 becomes "今天的我".
		AlertDialog confirm = share(a, 0, 6);
		assertEquals("确定要删除该作品？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertNull(host.server().find("feeds", "id", mine));
		assertEquals("今天的我", text(row(a, 0), R.id.header_content));

		// Row 0 now holds another user's post, so the same item asks to report it instead; the
		// report is stored with fid 6 and tid ME, and the post stays.
		confirm = share(a, 0, 6);
		assertEquals("确定要举报该内容？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
		JsonObject report = host.server().find("feed_complaints", "fid", 6);
		assertEquals(ME, report.get("tid").getAsString());
		assertTrue(host.server().find("feeds", "id", 6) != null);
	}

	@Test
	public void postButtonTakesThePictureIntoTheEditor() throws Exception {
		login();
		FeedShowActivity a = feed();
		File picked = new File(app.getCacheDir(), "album.jpg");
		// A 300x200 blue JPEG plays the picture picked from the album.
		Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// Two rounds: in the first, the crop reports OK but writes nothing, which gives the
		// "无法正确获得照片" toast; in the second, the crop writes a 200x200 piece.
		for (boolean cropped : new boolean[] { false, true }) {
			a.findViewById(R.id.title_btn).performClick();
			ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
			// Returning the chooser's result with the picked file's URI makes the feed start the
			// crop intent at once.
			shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
			assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
			if (cropped) {
				Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				Bitmap in = BitmapFactory.decodeFile(new File(crop.intent.getData().getPath()).getPath());
				try (FileOutputStream o = new FileOutputStream(out.getPath())) {
					// Cutting x 50..250 of the 300-wide picture gives the 200x200 square; it is
					// written to the crop intent's EXTRA_OUTPUT path.
					Bitmap.createBitmap(in, 50, 0, 200, 200).compress(Bitmap.CompressFormat.JPEG, 95, o);
				}
			}
			shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		}
		// No toast comes after the first round's failure, so it is still the latest toast once the
		// loop has ended.
		assertEquals("无法正确获得照片", ShadowToast.getTextOfLatestToast());
		Intent editor = started(a, DesignActivity.class);
		// The editor is started with from=2, and the cropped picture waits in Global.showImg: 200
		// wide and blue.
		assertEquals(2, editor.getIntExtra("from", 0));
		assertEquals(200, Global.showImg.getWidth());
		int px = Global.showImg.getPixel(100, 100);
		assertTrue(Color.blue(px) > 200 && Color.red(px) < 50);
	}

	@Test
	public void userFeedShowsThatUsersPostsAndRefreshes() {
		login();
		FeedShowActivity a = feed();
		// Tapping the name on row 1 opens that user's own feed, which is titled with the name and
		// lists only her two posts.
		row(a, 1).findViewById(R.id.header_name).performClick();
		FeedShowUserFeedActivity u = next(a, FeedShowUserFeedActivity.class);
		assertEquals("李娜", text(u.getWindow().getDecorView(), R.id.header_text));
		assertEquals(Arrays.asList("星空", "樱花季"), descriptions(u));
		post(LINA, "第三张");
		// A pull-down on the user feed reloads it, so the new post shows first.
		u.onPullDownToRefresh(u.mPullToRefreshListView);
		settle();
		assertEquals(Arrays.asList("第三张", "星空", "樱花季"), descriptions(u));
	}

	@Test
	public void loginCheckReturnsShowUidAndTakesOverTheDevicesPosts() {
		// No login() here: the early post is stored under the device's "imei" id, and liking while
		// signed out opens the login screen instead.
		FeedShowActivity a = feed();
		int early = post("imei" + Global.IMEI, "登录前的作品");
		row(a, 0).findViewById(R.id.like_btn).performClick();
		Intent i = started(a, FeedShowLoginActivity.class);
		FeedShowLoginActivity l = start(FeedShowLoginActivity.class, i);
		l.findViewById(R.id.weibo_login_btn).performClick();
		settle();
		// The Weibo login returns the new show uid in extra_show_uid; once that result reaches the
		// feed, the server has moved the device's post to ME.
		assertEquals(ME, shadowOf(l).getResultIntent().getStringExtra("extra_show_uid"));
		result(a, i, l);
		assertEquals(ME, Global.getShowUid(a));
		assertEquals(ME, host.server().find("feeds", "id", early).get("tid").getAsString());

		// After the login, row 1 is feed 6, and the like now goes through, raising it from 1 to 2.
		row(a, 1).findViewById(R.id.like_btn).performClick();
		settle();
		assertEquals("2", text(row(a, 1), R.id.heart_btn));
		assertEquals(2, host.server().find("feeds", "id", 6).get("likes").getAsInt());
	}

	@Test
	public void emptyCommentIsNotSentAndGonePostsFail() {
		login();
		FeedShowActivity a = feed();
		row(a, 0).findViewById(R.id.comment_btn).performClick();
		FeedDetailActivity d = next(a, FeedDetailActivity.class);
		// Sending with empty text makes no request: there is no toast, no new row, and the server
		// still has its 5 comments.
		d.findViewById(R.id.btn_send).performClick();
		settle();
		assertNull(ShadowToast.getLatestToast());
		assertEquals(3, d.mAdapter.getCount());
		assertEquals(5, host.server().list("feed_comments").size());

		// Deletes feed 6 directly as user r300000103; a deleted value of 1 confirms it went, while
		// the open detail still shows it.
		assertEquals(1, call(API + "v1/delete_feeds?tid=r300000103&fids=6").getAsJsonArray("feeds").get(0)
				.getAsJsonObject().get("deleted").getAsInt());
		d.et.setText("还在吗");
		d.findViewById(R.id.btn_send).performClick();
		settle();
		// A comment on the deleted post fails, and the list stays at 3.
		assertEquals("评论发送失败", ShadowToast.getTextOfLatestToast());
		assertEquals(3, d.mAdapter.getCount());

		// Row 0 still shows the deleted post, so the report fails and no complaint is stored.
		share(a, 0, 6).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("举报失败", ShadowToast.getTextOfLatestToast());
		assertTrue(host.server().list("feed_complaints").isEmpty());
	}
}
