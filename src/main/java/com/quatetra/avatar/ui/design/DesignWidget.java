/*
 * Wraps one content view as a movable, resizable, rotatable sticker inside a DesignFrameLayout.
 * The content is inset by half a handle width, leaving room for three corner handles: delete
 * top-left, rotate bottom-left and scale bottom-right, all placed by hand in onLayout. Clicking
 * the widget asks the parent to select it; setSelected then shows the handles, draws a border and
 * attaches the drag listener to the content, and deselecting removes both. Drags and scales lay
 * the view out at offset bounds while the finger moves and commit those offsets to the stored
 * bounds on release.
 */
package com.quatetra.avatar.ui.design;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Utils;

public class DesignWidget extends FrameLayout implements View.OnTouchListener, View.OnClickListener {
    public static final int WIDGET_TYPE_TEXT = 0;
    public static final int WIDGET_TYPE_JB = 1;
    public static final int WIDGET_TYPE_QR = 2;
    int bgColorIndex;
    int type;
    /**
     * The widget's bounds in the parent, which drag and scale gestures lay out from; nothing in
     * this class writes them except the ACTION_UP branches, so they read 0 until assigned
     * elsewhere.
     */
    int top, right, bottom, left;


    View subView;
    DesignFrameLayout parentContainer;
    Context mContext;
    float mTouchStartX;
    float mTouchStartY;
    float startX, startY;
    double deltaAngle;
    float beforeRotation;
    int small_btn_width;
    int margin;
    int borderWidth = 0;
    boolean isSelected;
    View rotateV, delV, scaleV;
    /**
     * Shared by every instance, so the stroke width is the one set by the most recently
     * constructed widget.
     */
    static Paint selectBorderP = new Paint(Paint.ANTI_ALIAS_FLAG);
    static {
        selectBorderP.setColor(0xFF00FF00);
        selectBorderP.setStyle(Paint.Style.STROKE);
    }

    public DesignWidget(DesignFrameLayout parent, View child, int type) {
        super(parent.getContext());
        parentContainer = parent;
        mContext = parent.getContext();
        this.type = type;
        subView = child;
        setOnClickListener(this);
        isSelected = false;
        // Rounded up so the border is at least 1 px: at 0.75 px per dp, 0.75 becomes 1.
        borderWidth = (int) Math.ceil(Utils.GetPixelFromDpi(mContext, 1));
        selectBorderP.setStrokeWidth(borderWidth);
        // FrameLayout skips onDraw by default; without this the selection border would never be
        // drawn.
        setWillNotDraw(false);
        setupChildViews();
    }

    void setupChildViews() {
        small_btn_width = (int) Utils.GetPixelFromDpi(mContext, 24);
        margin = small_btn_width / 2;
        LayoutParams rlp;
        //------------------- align widget
        rlp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        rlp.leftMargin = small_btn_width / 2;
        rlp.rightMargin = small_btn_width / 2;
        rlp.topMargin = small_btn_width / 2;
        rlp.bottomMargin = small_btn_width / 2;
        addView(subView, rlp);
        // Ids 1 to 4 are what onTouch and onClick switch on to tell the content from the handles,
        // so they must stay distinct.
        subView.setId(1);

        //--------rotate button, bottom left
        rotateV = new View(mContext);
        rotateV.setBackgroundResource(R.drawable.small_con);
        rotateV.setId(2);
        rlp = new LayoutParams(small_btn_width, small_btn_width);
        addView(rotateV, rlp);
        rotateV.setOnTouchListener(this);

        //--------delete button, top left
        delV = new View(mContext);
        delV.setBackgroundResource(R.drawable.small_del);
        delV.setId(3);
        rlp = new LayoutParams(small_btn_width, small_btn_width);
        addView(delV, rlp);
        delV.setOnClickListener(this);

        //--------scale button, bottom right
        scaleV = new View(mContext);
        scaleV.setBackgroundResource(R.drawable.small_scale);
        scaleV.setId(4);
        rlp = new LayoutParams(small_btn_width, small_btn_width);
        addView(scaleV, rlp);
        scaleV.setOnTouchListener(this);
        rotateV.setVisibility(View.GONE);
        delV.setVisibility(View.GONE);
        scaleV.setVisibility(View.GONE);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
    }

    @Override
    protected void onLayout(boolean b, int l, int t, int r, int bt) {
        super.onLayout(b, l, t, r, bt);

        // With 24 dp handles at 2 px per dp, small_btn_width is 48 and margin 24, so a 200x200
        // widget gets a 152x152 content view at (24, 24), and each handle is a 48 px square flush
        // with its corner.
        int w = r - l - margin * 2;
        int h = bt - t - margin * 2;
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(w,
                MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(h,
                MeasureSpec.EXACTLY);
        // The content is measured exactly to the inset size on every layout pass, so the new
        // bounds from a scale gesture resize it.
        subView.measure(widthMeasureSpec, heightMeasureSpec);
        subView.layout(margin, margin, r - l - margin, bt - t - margin);
        //-- bottom left
        rotateV.layout(0, bt - t - small_btn_width, small_btn_width,
                bt - t);
        //-- top left
        delV.layout(0, 0, small_btn_width, small_btn_width);
        //-- bottom right
        scaleV.layout(r - l - small_btn_width, bt - t
                - small_btn_width, r - l, bt - t);
    }


    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected) {
            Rect rect = new Rect(subView.getLeft() - borderWidth, subView.getTop() - borderWidth, subView.getRight()
                    + borderWidth, subView.getBottom() + borderWidth);
            canvas.drawRect(rect, selectBorderP);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean b = false;
        switch (v.getId()) {
            // Returns true for the content and the rotate and scale handles so they receive the
            // whole gesture; any other id is left unhandled.
            case 1:
                subViewOnTouch(event);
                b = true;
                break;
            case 2:
                rotateOnTouch(event);
                b = true;
                break;
            case 4:
                scaleOnTouch(event);
                b = true;
                break;
            default:
                break;
        }
        return b;
    }

    public void subViewOnTouch(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();
        int xOff = (int) (x - mTouchStartX);
        int yOff = (int) (y - mTouchStartY);
        // QR widgets may slide at most margin past each parent edge; other widgets may leave the
        // parent but must keep at least two handle widths inside it. With 48 px handles, right can
        // fall no lower than 96 and left can rise no higher than the parent width minus 96.
        if (type == WIDGET_TYPE_QR) {
            if (left + xOff < -margin) {
                xOff = -margin - left;
            }
            if (right + xOff > parentContainer.getWidth() + margin) {
                xOff = parentContainer.getWidth() + margin - right;
            }
            if (top + yOff < -margin) {
                yOff = -margin - top;
            }
            if (bottom + yOff > parentContainer.getHeight() + margin) {
                yOff = parentContainer.getHeight() + margin - bottom;
            }
        } else {
            if (right + xOff < small_btn_width * 2) {
                xOff = small_btn_width * 2 - right;
            }

            if (left + xOff > parentContainer.getWidth() - small_btn_width * 2) {
                xOff = parentContainer.getWidth() - small_btn_width * 2 - left;
            }

            if (bottom + yOff < small_btn_width * 2) {
                yOff = small_btn_width * 2 - bottom;
            }

            if (top + yOff > parentContainer.getHeight() - small_btn_width * 2) {
                yOff = parentContainer.getHeight() - small_btn_width * 2 - top;
            }
        }
        switch (event.getAction()) {
            // The start point is only recorded on ACTION_DOWN, so the offsets computed above are
            // meaningful only for the MOVE and UP events that follow.
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = x;
                mTouchStartY = y;
                layout(left, top, right, bottom);
                break;
            case MotionEvent.ACTION_UP:
                left = left + xOff;
                right = right + xOff;
                top = top + yOff;
                bottom = bottom + yOff;
                layout(left, top, right, bottom);
                break;
            case MotionEvent.ACTION_MOVE:
                layout(left + xOff, top + yOff, right + xOff, bottom + yOff);
                break;
        }
    }

    /**
     * Scaling is symmetric about the current centre: the right and bottom edges follow the finger
     * and the left and top edges move the opposite way. The clamps keep each half-extent at least
     * one handle width and keep right and bottom at least two handle widths from the parent's
     * origin. With left 100, right 300 and 48 px handles the centre is 200; an xOff of -80 would
     * put right at 220, below 248, so xOff becomes -52 and the bounds end at 152 to 248, 96 px
     * wide.
     */
    public void scaleOnTouch(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();
        int xOff = (int) (x - mTouchStartX);
        int yOff = (int) (y - mTouchStartY);
        int cenX = (left + right) / 2;
        int cenY = (top + bottom) / 2;
        if (right + xOff < small_btn_width + cenX) {
            xOff = small_btn_width + cenX - right;
        }
        if (right + xOff < small_btn_width * 2) {
            xOff = small_btn_width * 2 - right;
        }
        if (bottom + yOff < small_btn_width + cenY) {
            yOff = small_btn_width + cenY - bottom;
        }
        if (bottom + yOff < small_btn_width * 2) {
            yOff = small_btn_width * 2 - bottom;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = x;
                mTouchStartY = y;
                layout(left, top, right, bottom);
                break;
            case MotionEvent.ACTION_UP:
                left = left - xOff;
                right = right + xOff;
                top = top - yOff;
                bottom = bottom + yOff;
                layout(left, top, right, bottom);
                break;
            case MotionEvent.ACTION_MOVE:
                layout(left - xOff, top - yOff, right + xOff, bottom + yOff);
                break;
        }
    }

    /**
     * setRotation needs API 11; setSelected only shows the rotate handle from Honeycomb on, so
     * this is only reached there.
     */
    @SuppressLint("NewApi")
    public void rotateOnTouch(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();
        // Centre in the widget's own coordinates, half the committed width and height.
        int cenX = (this.right - left) / 2;
        int cenY = (this.bottom - top) / 2;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = x;
                mTouchStartY = y;
                Rect rect = new Rect();
                this.getGlobalVisibleRect(rect);

                // The touch point is made relative to the widget's on-screen visible rect so it
                // shares the centre's coordinate frame.
                startX = x - rect.left;
                startY = y - rect.top;
                // The angle of the first touch around the centre is kept so that MOVE applies only
                // the change since DOWN, added to the rotation the widget had then; a touch
                // starting at 0 degrees and dragged round to 90 degrees rotates the widget 90
                // degrees past beforeRotation.
                deltaAngle = Math.atan2(startY - cenY, startX - cenX);
                beforeRotation = this.getRotation();
                break;
            case MotionEvent.ACTION_MOVE:
                float delX = x - mTouchStartX;
                float delY = y - mTouchStartY;
                double angle = Math.atan2(startY + delY - cenY, startX + delX - cenX);

                float ang = (float) Math.toDegrees(angle - deltaAngle);
                this.setRotation(beforeRotation + ang);
                break;
        }
    }

    public void onClick(View v) {
        if (v == this) {
            parentContainer.selectWidget(this);
        } else if (v.getId() == 3) {
            // QR widgets are hidden but kept in the parent; others clear the parent's selection
            // before removing themselves.
            if (type == WIDGET_TYPE_QR) {
                this.setVisibility(GONE);
            } else {
                parentContainer.clearSelectWidget();
                parentContainer.removeView(this);
            }
        }
    }

    public void setSelected(boolean v) {
        isSelected = v;
        if (isSelected) {
            // QR widgets get only the delete handle, so they can be dragged but not scaled or
            // rotated.
            if (type != WIDGET_TYPE_QR) {
                scaleV.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    rotateV.setVisibility(View.VISIBLE);
            }
            delV.setVisibility(View.VISIBLE);
            subView.setOnTouchListener(this);
            invalidate();
        } else {
            rotateV.setVisibility(View.GONE);
            delV.setVisibility(View.GONE);
            scaleV.setVisibility(View.GONE);
            // Without its touch listener the content no longer drags until it is selected again.
            subView.setOnTouchListener(null);
        }
    }

}
