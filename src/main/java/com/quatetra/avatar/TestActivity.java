/*
 * On a title-button tap, renders the root view into a bitmap, saves it to an album file and posts
 * the same image with a scaled thumbnail to the messaging SDK's timeline scene through
 * Global.gWeixin.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.File;

public class TestActivity extends Activity {

	ImageView iv = null;

	private static final int THUMB_SIZE = 150;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		View tb = findViewById(R.id.title_btn_1);
		tb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e("AA", "BB");
				View rootv = findViewById(R.id.root_view);
				int w, h;
				w = rootv.getWidth();
				h = rootv.getHeight();
				// The bitmap takes the root view's current size, so the tap must come after
				// layout; draw then paints the whole view hierarchy into it.
				Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bm);
				rootv.draw(canvas);
				canvas.save(Canvas.ALL_SAVE_FLAG);
				canvas.restore();
				File tar_file = Utils.getTaoaoAlbumFile("all_all.jpg");
				Log.e("f", "f:" + tar_file.getAbsolutePath());
				boolean succ = Utils.saveBitmap2file(bm, tar_file);
				if(succ){
					Log.e("e","succ");
				}
				// Global.init runs here, before Global.gWeixin is used below.
				Global.init(TestActivity.this);
				WXImageObject image = new WXImageObject();
				image.imageData = Utils.compressBitmap2(bm);
				int thumb_w = 100;
				// Keeps the aspect ratio at a fixed width of 100: a 1080x1920 view gives
				// 100*1920/1080 = 177 after integer division.
				int thumb_h = thumb_w * h / w;
				WXMediaMessage msg = new WXMediaMessage(image);
				msg.title = "求投票！";
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, thumb_w, thumb_h, true);
				msg.setThumbImage(thumbBmp);
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The transaction tag is a prefix plus the current time in milliseconds, so each
				// tap gets a distinct id.
				req.transaction = "taou"+System.currentTimeMillis();
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				boolean send_ret = Global.gWeixin.sendReq(req);
				Log.e("sr", "sr:" + send_ret);

			}
		});
	}
}
