/*
 * Routes each gesture to the SlideView row under its first touch and tracks which row is open. On
 * ACTION_DOWN the row is found from the touch point. Every event is then shifted into that row's
 * coordinates and offered to it through onRequireTouchEvent. Once the row reports dragging, the
 * list gets a cancel and skips its own handling. Rows report their state through onSlide, which
 * closes the previously open row when another one moves.
 */
package com.tortatix.arc.securitytoken.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 账号列表: hands each row's touches to that row's SlideView and keeps at most one row open.
 */
public class ListViewCompat extends ListView implements SlideView.OnSlideListener {

    /**
     * The row touched last; the one to close when another row starts sliding.
     */
    private SlideView focusedItemView;
    /**
     * The row under the current gesture, found on ACTION_DOWN.
     */
    private SlideView touchedView;

    public ListViewCompat(Context context) {
        super(context);
    }

    public ListViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 收起展开的条目
     */
    public void shrinkListOnItemToClose() {
        if (focusedItemView != null) {
            focusedItemView.shrink();
        }
    }

    @Override
    public void onSlide(View view, int status) {
        // 另一个条目开始滑动时，收起之前展开的条目
        if (focusedItemView != null && focusedItemView != view) {
            focusedItemView.shrink();
        }
        // Only a dragging or opened row takes focusedItemView; any other state leaves the field as
        // it was.
        if (status == STATE_DRAGGING || status == STATE_OPENED) {
            focusedItemView = (SlideView) view;
        }
    }

    /**
     * Every touch passes the row first, even one that starts on a button inside it. Once the row
     * drags sideways, the list and the row's children get a cancel and no more of the gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            // getChildAt counts visible children only, so the adapter position is offset by the
            // first visible one: position 12 with 10 first visible is child 2.
            View child = position == INVALID_POSITION ? null
                    : getChildAt(position - getFirstVisiblePosition());
            // Headers, footers and touches between rows give no SlideView, so touchedView stays
            // null and the list handles the whole gesture.
            touchedView = child instanceof SlideView ? (SlideView) child : null;
        }
        if (touchedView != null) {
            // The row works in its own coordinates.
            MotionEvent rowEvent = MotionEvent.obtain(event);
            rowEvent.offsetLocation(-touchedView.getLeft(), -touchedView.getTop());
            boolean dragging = touchedView.onRequireTouchEvent(rowEvent);
            // The shifted copy is recycled, so the original event reaches the list unchanged.
            rowEvent.recycle();
            if (dragging) {
                // A cancel goes out every time the row reports dragging, and returning true keeps
                // the list from scrolling under the row.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
