/*
 * Popup menu that shows its string-resource items as equal-height rows of white text in a vertical
 * LinearLayout, over a background image sized for three or four rows. Tapping a row dismisses the
 * popup and then reports the row index to the DialogInterface listener as which, passing null as
 * the dialog. The popup takes focus and closes on outside touches.
 */
package com.quatetra.avatar.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Utils;

public class PopupMenu extends PopupWindow implements View.OnClickListener{

    Context mContext;
    DialogInterface.OnClickListener listener;
    
    Drawable background = null;
    int[] items = null;
    
    public PopupMenu(Context context, int[] itemNames) {
	super(context);

	items = itemNames;
	mContext = context;
	int width = 0;
	int height = 0;
	// Only three or four items get a background and a size; any other count leaves width and
	// height at 0 and the background null.
	if(itemNames.length==4){
	    background = context.getResources().getDrawable(R.drawable.menu_4lines_bg);
	    width = (int)Utils.GetPixelFromDpi(context, 180);
	    height = (int)Utils.GetPixelFromDpi(context, 184.7f);
	}else if(itemNames.length==3){
	    background = context.getResources().getDrawable(R.drawable.menu_3lines_bg);
	    width = (int)Utils.GetPixelFromDpi(context, 180);
	    height = (int)Utils.GetPixelFromDpi(context, 138.7f);
	}
	
	this.setWidth(width);
	this.setHeight(height);
	
	LinearLayout.LayoutParams lp = null;
	LinearLayout ll = new LinearLayout(context);
	ll.setOrientation(LinearLayout.VERTICAL);
	// Height 0 with weight 1 splits the popup height evenly between the rows; this one params
	// object is shared by every row.
	lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
	lp.weight = 1.0f;
	
	int padding = context.getResources().getDimensionPixelOffset(R.dimen.padding_large); 

	for(int i=0; i<itemNames.length; i++){
	    TextView tv = new TextView(context);
	    tv.setText(itemNames[i]);
	    tv.setTextColor(Color.WHITE);
	    tv.setPadding(padding, 0, 0, 0);
	    tv.setGravity(Gravity.CENTER_VERTICAL);
	    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
	    ll.addView(tv, lp);
	    // The tag holds the row index that onClick reads back as which.
	    tv.setTag(i);
	    tv.setOnClickListener(this);
	}
	setContentView(ll);
	
	setTouchable(true);
	setFocusable(true);
	
	setBackgroundDrawable(background);
	setOutsideTouchable(true);
    }
    
    public void setOnClickListener(DialogInterface.OnClickListener l){
	listener = l;
    }

    @Override
    public void onClick(View v) {
	Integer which = (Integer)v.getTag();
	this.dismiss();
	if(listener!=null){
	    listener.onClick(null, which);
	}
    }
}
