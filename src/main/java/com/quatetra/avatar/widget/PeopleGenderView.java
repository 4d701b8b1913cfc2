/*
 * A SquareImageView subclass with no behaviour of its own: init is empty and onDraw only calls the
 * parent, so it draws exactly like SquareImageView.
 */
package com.quatetra.avatar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class PeopleGenderView extends SquareImageView{

    static final String TAG = PeopleGenderView.class.getName();
    public PeopleGenderView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	init();
    }

    public PeopleGenderView(Context context, AttributeSet attrs) {
	super(context, attrs);
	init();
    }
    
    public PeopleGenderView(Context context) {
	super(context);
	init();
    }
    
    /**
     * Called from each constructor after the parent constructor has run.
     */
    void init(){
	
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);
    }
}
