/*
 * Draws a horizontal progress bar from three images: an empty track stretched over the whole view,
 * a filled bar stretched up to the current percentage, and a circle capping the end of the fill.
 * onMeasure fixes the height at width*22/432 and derives the circle size, using drawables that are
 * only loaded in onFinishInflate, so the view expects to be inflated from a layout. setData takes
 * a percentage and repaints only when it differs from the last drawn value.
 */
package com.quatetra.avatar.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.quatetra.avatar.R;

public class LoadingProgressBar extends View {

    private int mHeight;

    public LoadingProgressBar(Context context) {
        super(context);
    }

    public LoadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        bottom = getContext().getResources().getDrawable(R.drawable.loading_empty);
        top = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.loading_full)).getBitmap();
        circle = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.loading_full_circle)).getBitmap();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight  = mWidth*22/432;
        int width = resolveSize(mWidth, widthMeasureSpec);
        int height = resolveSize(mHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
        bottom.setBounds(0, 0, width, height);
        
        firstTime = true;
        mCircleBmpWidth = circle.getWidth();
        mCircleBmpHeight = circle.getHeight();
        // The circle keeps its bitmap's aspect ratio at the bar height: a 40x40 bitmap in a 22 px
        // tall bar is drawn 22 px wide.
        mCircleWidth = mCircleBmpWidth*mHeight/mCircleBmpHeight;
    }

    private int mWidth = 0;
    private int mCircleBmpWidth = 0;
    private int mCircleBmpHeight = 0;
    private int mCircleWidth = 0;
    
    Drawable bottom ;
    Bitmap top;
    Bitmap circle;
    int progress = 0;
    int lastProgress = 0;
    Paint mPaint;
    boolean firstTime = true;
    
    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas comes cleared to every draw, so the empty track is drawn each time.
        bottom.draw(canvas);
        firstTime = false;
        // Example: width 432, progress 50 and circle width 22 put the circle at x 194..216 and end
        // the fill at 205, under the circle's middle.
        Rect rect1 = new Rect(mWidth*progress/100-mCircleWidth, 0, mWidth*progress/100, mHeight);
        Rect rect2 = new Rect(0, 0, mWidth*progress/100-mCircleWidth/2, mHeight);
        canvas.drawBitmap(top, null, rect2, mPaint);
        canvas.drawBitmap(circle, null, rect1, mPaint);
        lastProgress = progress;
    }


    public void setData(int data) {
        progress = data;
        // lastProgress is updated by onDraw, so passing the value already on screen causes no
        // redraw.
        if(progress!=lastProgress){
            invalidate();
        }
    }

}
