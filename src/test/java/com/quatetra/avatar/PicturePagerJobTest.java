package com.quatetra.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quatetra.avatar.share.SNSShareEditActivity;
import com.quatetra.avatar.utils.Utils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the full-screen pager saves the picture shown to the album and shares it to Weibo. */
@RunWith(RobolectricTestRunner.class)
public class PicturePagerJobTest extends GalleryJobTestBase {

	@Test
	public void pagerSavesToTheAlbumAndSharesToWeibo() {
		host.server().find("themes", "theme_id", 7).addProperty("quantity", 4);
		catalogue();
		download(7);
		Intent i = new Intent().putExtra("theme_id", 7).putExtra("theme_count", 4).putExtra("pos", 2)
				.putExtra("downloaded", true).putExtra("type", "theme");
		GalleryPreviewSingleActivity a = start(GalleryPreviewSingleActivity.class, i);
		assertEquals("3 / 4", ((TextView) a.findViewById(R.id.header_text)).getText().toString());

		a.findViewById(R.id.save).performClick();
		File saved = new File(Environment.getExternalStorageDirectory(), "头像淘淘/70003.jpg");
		Bitmap shown = Utils.getLocalImage(app, new File(galleryDir(7), "0003.jpg"), false);
		Bitmap kept = Utils.getLocalImage(app, saved, false);
		int a1 = shown.getPixel(80, 80), a2 = kept.getPixel(80, 80);
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(Math.abs((a1 >> shift & 255) - (a2 >> shift & 255)) < 12);

		a.findViewById(R.id.share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		SNSShareEditActivity e = start(SNSShareEditActivity.class, edit);
		((EditText) e.findViewById(R.id.share_content)).setText("第三张好看");
		e.findViewById(R.id.share_btn).performClick();
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		waitFor(() -> host.server().list("shares").size() == 1);
		JsonObject share = host.server().list("shares").get(0).getAsJsonObject();
		assertEquals("weibo", share.get("network").getAsString());
		assertEquals("第三张好看", share.get("msg").getAsString());
		assertEquals("http://tp.images.example/avatar_theme/package/0007/0003.jpg", share.get("pic_url").getAsString());
		waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
	}
}
