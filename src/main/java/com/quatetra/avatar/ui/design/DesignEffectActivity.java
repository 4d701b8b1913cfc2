/*
 * Lets the user try effects on the shared Global.img and keep one. Each thumbnail tap applies its
 * effect to the untouched Global.img, so effects never stack and the latest tap wins. The preview
 * and the kept result are the same bitmap. OK stores that bitmap in Global.eimg; back leaves
 * Global.eimg as it was. If no thumbnail was tapped, OK hands back Global.img itself.
 */
package com.quatetra.avatar.ui.design;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;

/**
 * Effects for the editor's picture: shows Global.img, applies the tapped effect to it, and on
 * "done" leaves the result in Global.eimg with RESULT_OK.
 */
public class DesignEffectActivity extends Activity implements View.OnClickListener {
	/**
	 * Each thumbnail's index in this array becomes its tag and the effect number passed to
	 * applyEffect, so the order must follow the cases there.
	 */
	static final int[] THUMBS = { R.drawable.effect1, R.drawable.effect2, R.drawable.effect3,
			R.drawable.effect4, R.drawable.effect5, R.drawable.effect6, R.drawable.effect7,
			R.drawable.effect8, R.drawable.effect9, R.drawable.effect10 };

	ImageView surface;
	Bitmap result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_effect);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		surface = (ImageView) findViewById(R.id.effect_surface);
		result = Global.img;
		surface.setImageBitmap(result);

		LinearLayout list = (LinearLayout) findViewById(R.id.lj_btn_list);
		// Converts 64dp to pixels; on a density-2 screen each thumbnail is 128 px square.
		int size = (int) (64 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < THUMBS.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setImageResource(THUMBS[i]);
			// onClick reads this index back in its default branch. Thumbnails reach that branch
			// because their views have no id that matches the buttons.
			iv.setTag(i);
			iv.setPadding(4, 4, 4, 4);
			iv.setOnClickListener(this);
			list.addView(iv, new LinearLayout.LayoutParams(size, size));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.ok_btn:
			Global.eimg = result;
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(0, R.anim.push_right_out);
			break;
		default:
			result = applyEffect(Global.img, (Integer) v.getTag());
			surface.setImageBitmap(result);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}

	/**
	 * Keeps a channel within 0-255 after an effect pushes it out of range. For example, 230 + 50 =
	 * 280 becomes 255, and 20 - 40 = -20 becomes 0.
	 */
	static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	/**
	 * Effects 0-9: grey, sepia, invert, brighter, darker, more contrast, warm, cool, black and
	 * white, posterize. Returns a new bitmap; src is not changed.
	 */
	static Bitmap applyEffect(Bitmap src, int effect) {
		int w = src.getWidth();
		int h = src.getHeight();
		// All pixels are read into one array row by row with stride w, so index i is row i / w,
		// column i % w.
		int[] px = new int[w * h];
		src.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int r = (c >> 16) & 0xff;
			int g = (c >> 8) & 0xff;
			int b = c & 0xff;
			// A weighted luma whose integer weights sum to 1000. Pure red 255 gives 255 * 299 /
			// 1000 = 76.
			int grey = (r * 299 + g * 587 + b * 114) / 1000;
			int nr = r, ng = g, nb = b;
			switch (effect) {
			case 0:
				nr = ng = nb = grey;
				break;
			case 1:
				// Each output channel mixes all three inputs and can go above 255. White gives red
				// 255 * 1351 / 1000 = 344, which clamp cuts to 255.
				nr = (r * 393 + g * 769 + b * 189) / 1000;
				ng = (r * 349 + g * 686 + b * 168) / 1000;
				nb = (r * 272 + g * 534 + b * 131) / 1000;
				break;
			case 2:
				nr = 255 - r;
				ng = 255 - g;
				nb = 255 - b;
				break;
			case 3:
				nr = r + 50;
				ng = g + 50;
				nb = b + 50;
				break;
			case 4:
				nr = r * 3 / 5;
				ng = g * 3 / 5;
				nb = b * 3 / 5;
				break;
			case 5:
				// Stretches each channel away from mid-grey by 1.5: 200 becomes 236 and 50 becomes
				// 11.
				nr = (r - 128) * 3 / 2 + 128;
				ng = (g - 128) * 3 / 2 + 128;
				nb = (b - 128) * 3 / 2 + 128;
				break;
			case 6:
				nr = r + 40;
				nb = b - 40;
				break;
			case 7:
				nr = r - 40;
				nb = b + 40;
				break;
			case 8:
				nr = ng = nb = grey > 127 ? 255 : 0;
				break;
			case 9:
				// Keeps the top two bits and sets the next one, which leaves four levels per
				// channel: 0-63 becomes 32, 64-127 becomes 96, 128-191 becomes 160 and 192-255
				// becomes 224.
				nr = (r & 0xc0) | 0x20;
				ng = (g & 0xc0) | 0x20;
				nb = (b & 0xc0) | 0x20;
				break;
			}
			// The source alpha is carried over as it is; only the three colour channels are
			// replaced.
			px[i] = (c & 0xff000000) | (clamp(nr) << 16) | (clamp(ng) << 8) | clamp(nb);
		}
		// ARGB_8888 stores the packed ints exactly, alpha included.
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(px, 0, w, 0, 0, w, h);
		return out;
	}
}
