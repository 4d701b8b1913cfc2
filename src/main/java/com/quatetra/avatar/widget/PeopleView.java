/*
 * Square, center-cropped image tile that paints overlays over its image in a fixed order: an
 * optional caption on a dark strip across the bottom quarter, a mask chosen by pressed state, a
 * small source badge in the lower-right corner and a "new" badge in the upper-left. The setters
 * for text, masks, source and the new flag do not invalidate, so their changes show on the next
 * redraw; pressed-state changes force one through drawableStateChanged.
 */
package com.quatetra.avatar.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quatetra.avatar.R;

public class PeopleView extends SquareImageView{

    static final String TAG = PeopleView.class.getName();
    Paint mTextMaskPaint = new Paint();
    Paint p = new Paint();
    TextPaint mTextPaint = new TextPaint();
    Drawable maskNew = getResources().getDrawable(R.drawable.new_mask_2);
    
    public PeopleView(Context context) {
	super(context);
	init();
    }

    public PeopleView(Context context, AttributeSet attrs) {
	super(context, attrs);
	init();
    }
    
    public PeopleView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	init();
    }
    
    void init(){
	setScaleType(ImageView.ScaleType.CENTER_CROP);
	mTextMaskPaint.setAntiAlias(true);
	mTextMaskPaint.setColor(0x80000000);
	mTextPaint.setAntiAlias(true);
	mTextPaint.setColor(0xfff0f0f0);
	densityMultiplier = getContext().getResources().getDisplayMetrics().density;
	p.setAntiAlias(true);
    }
    
    @Override
    protected void drawableStateChanged() {
	super.drawableStateChanged();
	invalidate();
    }

    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.heart);
    String mText;
    float densityMultiplier; 
    Drawable mask;
    Drawable mask2;
    Drawable source;
    boolean drawText = false;
    @Override
    protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);
	int w = getMeasuredWidth();
	int h = getMeasuredHeight();
	
	if(drawText){
	    //draw mask strip
	    Rect rect= new Rect(0, (h*3/4), w, h);
	    canvas.drawRect(rect, mTextMaskPaint);
	    
	    //draw text
	    float textSize;
	    // Text size scales with the tile: a 140 px tall tile gives 20 px text, which fits inside
	    // the 35 px strip.
	    textSize = h/7f;
	    mTextPaint.setTextSize(textSize);
	    float bottom = mTextPaint.getFontMetrics().bottom;

	    float maxW = (w*7f)/8f;
	    if(mText==null)mText = "";
	    // Text wider than 7/8 of the tile is cut with an ellipsis, and mText is overwritten with
	    // the shortened string.
	    mText = TextUtils.ellipsize(mText, mTextPaint, maxW, TextUtils.TruncateAt.END).toString();
	    float tw = mTextPaint.measureText(mText);
	    float x = (w - tw)/2;
	    // The baseline is raised by the font's bottom extent plus h/36 so descenders stay above
	    // the lower edge.
	    canvas.drawText(mText, x, h - bottom - h/36f, mTextPaint);
	}
	
	//draw mask
	if(isPressed()){
	    if(mask2!=null){
		mask2.setBounds(0, 0, w, h);
		mask2.draw(canvas);
	    }
	}else{
	    if(mask!=null){
		mask.setBounds(0, 0, w, h);
		mask.draw(canvas);
	    }
	}
	
	//draw source
	if(source!=null){
	    // The badge spans 19/30 to 29/30 of each side: on a 300 px tile, 190..290 in both
	    // directions.
	    source.setBounds(w*19/30, h*19/30, w*29/30, h*29/30);
	    source.draw(canvas);
	}
	
	if(drawNew){
	    // The new badge covers the top-left area, half the width and 14/30 of the height.
	    maskNew.setBounds(0, 0, w*15/30, h*14/30);
	    maskNew.draw(canvas);
	}
    }

    boolean drawNew = false;
    public boolean isDrawNew() {
	return drawNew;
    }

    public void setDrawNew(boolean drawNew) {
	this.drawNew = drawNew;
    }

    public void setText(String text) {
	mText = text;
	drawText = true;
    }
    
    public void setMaskDrawable(Drawable d, Drawable d2){
	mask = d;
	mask2 = d2;
    }
    
    public void setSourceDrawable(Drawable d){
	source = d;
    }
}
