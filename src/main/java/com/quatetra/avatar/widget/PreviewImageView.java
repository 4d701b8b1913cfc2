/*
 * Fits a 293:400 portrait frame centered in the view, fills a grey square near its top,
 * letterboxes the current bitmap inside that square, then lays the preview_mask drawable over the
 * frame and centers optional caption text near its top. onDraw passes the measured size to
 * drawToCanvas, which can also draw onto another canvas; super.onDraw is never called, so this
 * replaces the ImageView's own drawing.
 */
package com.quatetra.avatar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quatetra.avatar.R;

/**
 * 继承imageview, 以rgb(54,54,54)为背景, 中间贴一个正方形的图片
 */
public class PreviewImageView extends ImageView {

	public PreviewImageView(Context context) {
		super(context);
		init();
	}

	public PreviewImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PreviewImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	String mText = null;
	Paint mPaint = null;
	int back_color = Color.rgb(54, 54, 54);

	public void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		drawToCanvas(width, height, canvas);
	}

	public void drawToCanvas(int width, int height, Canvas canvas) {
		int x_offset = 0;
		int y_offset = 0;
		int expectWidth = height * 293 / 400;
		// Example: a 300x400 view gives expectWidth 293, so the frame is 293 wide with x_offset 3;
		// a 200x400 view is too narrow, so the frame height becomes 273 with y_offset 63.
		if (width < expectWidth) {
			int newHeight = width * 400 / 293;
			y_offset = (height - newHeight) / 2;
			height = newHeight;
		} else {
			x_offset = (width - expectWidth) / 2;
			width = expectWidth;
		}

		// The image must be a BitmapDrawable or null, since its bitmap size is read below.
		BitmapDrawable d = (BitmapDrawable) getDrawable();

		// The square starts 50/400 of the frame height below the top and is as tall as the frame
		// is wide.
		int offset = height * 50 / 400;
		mPaint.setColor(back_color);
		canvas.drawRect(new Rect(x_offset, y_offset + offset, x_offset + width, y_offset
				+ offset + width), mPaint);

		if (d != null) {
			int bmpWidth = d.getBitmap().getWidth();
			int bmpHeight = d.getBitmap().getHeight();
			if (bmpWidth > bmpHeight) {
				// A wide bitmap fills the square's width and is centered vertically: 400x200 in a
				// 293 square is drawn 146 tall with a 73 px inset.
				int tmp = bmpHeight * width / bmpWidth;
				d.setBounds(x_offset, y_offset + offset + (width - tmp) / 2, x_offset + width, y_offset
						+ offset + (width + tmp) / 2);
			} else {
				int tmp = bmpWidth * width / bmpHeight;
				d.setBounds((width - tmp) / 2 + x_offset, y_offset + offset, (width + tmp) / 2 + x_offset, y_offset
						+ offset + width);
			}
			d.draw(canvas);
		}

		Drawable mask = getResources().getDrawable(R.drawable.preview_mask);
		mask.setBounds(x_offset, y_offset, x_offset + width, y_offset + height);
		mask.draw(canvas);

		if (!TextUtils.isEmpty(mText)) {
			// The size is computed in integer arithmetic before becoming a float, so height 400
			// gives 28, not 28.17.
			float size = height * 30 / 426;
			mPaint.setTextSize(size);
			float tw = mPaint.measureText(mText);
			mPaint.setColor(Color.WHITE);
			canvas.drawText(mText, x_offset + (width - tw) / 2f, y_offset + height * 50f / 426, mPaint);
		}
	}

	public void setText(String text) {
		mText = text;
	}
}
