package com.quatetra.avatar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A square grid picture; while isSelected is set, the mask is drawn over it in its selected
 * state. Callers set the flag on every bind, before the picture, so no redraw is requested here.
 */
public class GalleryImageView extends SquareImageView {

	public boolean isSelected = false;
	Drawable mask;

	public GalleryImageView(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	public void setMask(Drawable d) {
		mask = d;
		mask.setState(SELECTED_STATE_SET);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isSelected && mask != null) {
			mask.setBounds(0, 0, getWidth(), getHeight());
			mask.draw(canvas);
		}
	}
}
