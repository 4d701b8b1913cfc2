/*
 * Hosts DesignWidget children at bounds each widget keeps in its own left/top/right/bottom fields,
 * and keeps at most one of them selected. selectWidget and clearSelectWidget keep currentWidget in
 * step with each child's isSelected flag. They also tell an optional WidgetSelectingListener when
 * to hide all panels or show the text panel. onMeasure forces the frame to be square, and onLayout
 * then places every child at its stored rectangle.
 */
package com.quatetra.avatar.ui.design;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DesignFrameLayout extends FrameLayout {

    DesignWidget QRWidget; // 由于二维码比较特殊，保留这里的引用，但是它也要加到 FrameLayout 的 children 列表中
    DesignWidget currentWidget; 	// 当前选中的部件

    public interface WidgetSelectingListener {
        public void showTextPanel();
        public void hideAllPanels();
    }

    WidgetSelectingListener mListener;

    public DesignFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public DesignFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public DesignFrameLayout(Context context) {
        super(context);

    }

    // 子 View DesignWidget 的矩形边界记录在 left、top、right、bottom 成员变量中
    // 这里按这些边界重新布局
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every child is cast to DesignWidget, so this loop and both selection loops assume no
        // other view type is ever added.
        for (int i = 0; i < getChildCount(); i++) {
            DesignWidget v = (DesignWidget) getChildAt(i);
            v.layout(v.left, v.top, v.right, v.bottom);
        }
    }

    // 选中指定的小部件，取消其它小部件的选中状态
    public void selectWidget(DesignWidget selected) {
        // Tapping the widget that is already current does nothing, so panels are not hidden and
        // reshown on a repeated selection.
        if (selected != currentWidget) {
            if (mListener != null) {
                mListener.hideAllPanels();
            }
            for (int i = 0; i < getChildCount(); i++) {
                DesignWidget v = (DesignWidget) getChildAt(i);
                if (v == selected) {
                    v.setSelected(true);
                } else {
                    if (v.isSelected) {
                        v.setSelected(false);
                    }
                }
            }
            // The selected widget is raised first and the QR widget after it, so the QR widget
            // ends up above everything even when another widget is chosen.
            selected.bringToFront();
            // 强制二维码的多选框显示在最前面
            if (QRWidget != null && QRWidget != selected) {
                QRWidget.bringToFront();
            }
            currentWidget = selected;
            // 判断是否文字，显示文字排版UI
            if (currentWidget.type == DesignWidget.WIDGET_TYPE_TEXT && mListener != null) {
                mListener.showTextPanel();
            }
        }
    }

    public void clearSelectWidget() {
        for (int i = 0; i < getChildCount(); i++) {
            DesignWidget v = (DesignWidget) getChildAt(i);
            if (v.isSelected) {
                v.setSelected(false);
            }
        }
        currentWidget = null;
        if (mListener != null) {
            mListener.hideAllPanels();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 强制正方形
        int measuredWidth = getMeasuredWidth();
        // The measured width is written into both layout params dimensions so later passes ask for
        // a square; for example, a measured width of 720 sets the params to 720×720. resolveSize
        // then clamps each dimension to its own spec.
        getLayoutParams().width = measuredWidth;
        getLayoutParams().height = measuredWidth;
        int width = resolveSize(measuredWidth, widthMeasureSpec);
        int height = resolveSize(measuredWidth, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

}
