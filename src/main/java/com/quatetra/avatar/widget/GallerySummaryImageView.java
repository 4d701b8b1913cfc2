package com.quatetra.avatar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quatetra.avatar.R;

/**
 * A theme thumbnail: the mask (the download mark) is drawn while isSelected (downloaded), the
 * "new" mark in the top-left while isNew, the lock in the bottom-right while isLock. Callers set
 * the flags on every bind, before the picture, so no redraw is requested here.
 */
public class GallerySummaryImageView extends ImageView {

	public boolean isSelected = false;
	public boolean isNew = false;
	public boolean isLock = false;
	Drawable mask;
	Drawable newMark;
	Drawable lockMark;

	public GallerySummaryImageView(Context context) {
		super(context);
		init();
	}

	public GallerySummaryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GallerySummaryImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		newMark = getResources().getDrawable(R.drawable.theme_new_mask);
		lockMark = getResources().getDrawable(R.drawable.locked_theme);
	}

	public void setMask(Drawable d) {
		mask = d;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (isSelected && mask != null) {
			mask.setBounds(0, 0, w, h);
			mask.draw(canvas);
		}
		if (isNew) {
			newMark.setBounds(0, 0, w / 2, h / 2);
			newMark.draw(canvas);
		}
		if (isLock) {
			lockMark.setBounds(w * 2 / 3, h * 2 / 3, w, h);
			lockMark.draw(canvas);
		}
	}
}
