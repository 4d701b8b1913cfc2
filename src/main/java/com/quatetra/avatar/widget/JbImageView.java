package com.quatetra.avatar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quatetra.avatar.R;

/**
 * A sticker thumbnail; while isDownload is set the download mark is drawn over it. The caller
 * sets the flag on every bind, before the picture, so no redraw is requested here.
 */
public class JbImageView extends ImageView {

	public boolean isDownload = false;
	Drawable mask;

	public JbImageView(Context context) {
		super(context);
		init();
	}

	public JbImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public JbImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		mask = getResources().getDrawable(R.drawable.download_mask);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isDownload) {
			mask.setBounds(0, 0, getWidth(), getHeight());
			mask.draw(canvas);
		}
	}
}
