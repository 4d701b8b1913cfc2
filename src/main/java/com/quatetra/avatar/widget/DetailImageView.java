/*
 * An ImageView whose height follows its own measured width at a fixed 551:440 ratio, still bounded
 * by the parent's height spec.
 */
package com.quatetra.avatar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DetailImageView extends ImageView {

    public DetailImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DetailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        int width = resolveSize(measuredWidth, widthMeasureSpec);
        // Example: a 440 px wide view asks for 551 px of height; resolveSize then caps that under
        // an AT_MOST or EXACTLY height spec.
        int height = resolveSize(measuredWidth*551/440, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }
}
