/*
 * Shares a feed picture to Weibo through the edit screen that the feed's share dialog opens, and
 * checks what the stub records as sent. The test signs in to Weibo, waits until the second row and
 * its picture have loaded, then edits the share text and returns the edit screen's result to the
 * feed by hand. It reads the records returned by posts(), which give the network, the message and
 * the picture URL. Sharing a second time with empty text shows that the screen's default text is
 * sent instead.
 */
package com.quatetra.avatar.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.quatetra.avatar.R;
import com.quatetra.avatar.SnsJobBase;
import com.quatetra.avatar.share.SNSShareEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 29: a post's share text edited and sent to Weibo (SNSShareEditActivity, SNSShareTask). */
@RunWith(RobolectricTestRunner.class)
public class ShareTextJobTest extends SnsJobBase {

	/** Edits the share text to text on the edit screen the feed opens, and hands the result back. */
	private void shareToWeibo(FeedShowActivity a, View row, String text) throws Exception {
		row.findViewById(R.id.share_btn).performClick();
		// Item 5 of the share dialog opens the share edit screen for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SNSShareEditActivity.class.getName(), edit.intent.getComponent().getClassName());
		SNSShareEditActivity e = open(SNSShareEditActivity.class, edit.intent);
		EditText et = e.findViewById(R.id.share_content);
		// The edit screen starts out filled with FeedShowActivity.shareMsg.
		assertEquals(FeedShowActivity.shareMsg, et.getText().toString());
		et.setText(text);
		tap(e, R.id.share_btn);
		// Robolectric does not deliver results on its own, so the edit screen's result code and
		// intent are handed to the feed here, and the feed then sends the post.
		shadowOf(a).receiveResult(edit.intent, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
	}

	@Test
	public void feedPictureSharedWithEditedText() throws Exception {
		loginWeibo();
		FeedShowActivity a = open(FeedShowActivity.class, new Intent(app, FeedShowActivity.class));
		waitFor(() -> a.mAdapter.getCount() > 1);
		View row = a.mAdapter.getView(1, null, a.mListView);
		ImageView img = row.findViewById(R.id.header_image);
		// The picture has to have loaded before sharing, so the test waits until it is a
		// BitmapDrawable.
		waitFor(() -> img.getDrawable() instanceof BitmapDrawable);
		// The expected picture URL is built from row 1's file_path, the same data that row draws.
		String picUrl = FeedUtils.getFeedImgUrl(a.feed_data.get(1).file.file_path);

		shareToWeibo(a, row, "这张头像不错");
		waitFor(() -> posts().size() == 1);
		JsonObject p = posts().get(0).getAsJsonObject();
		assertEquals("weibo", p.get("network").getAsString());
		assertEquals("这张头像不错", p.get("msg").getAsString());
		assertEquals(picUrl, p.get("pic_url").getAsString());
		waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));

		// A text left empty: the screen's own text goes out.
		shareToWeibo(a, row, "");
		waitFor(() -> posts().size() == 2);
		assertEquals(FeedShowActivity.shareMsg, posts().get(1).getAsJsonObject().get("msg").getAsString());
	}
}
