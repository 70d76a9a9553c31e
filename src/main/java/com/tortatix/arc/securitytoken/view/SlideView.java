/*
 * Provides a horizontal row that slides its content left to reveal a menu holderWidth pixels wide,
 * driven by touch events that a host passes to onRequireTouchEvent. A press resets the drag state
 * and stops any running snap animation. Later moves scroll the view by the finger's horizontal
 * travel once that travel is mostly horizontal and past the touch slop, clamped to 0..holderWidth.
 * Release snaps the view fully open or shut through a Scroller started in smoothScrollTo and
 * stepped frame by frame in computeScroll. The listener hears DRAGGING on press and OPENED or
 * CLOSED on release.
 */
package com.tortatix.arc.securitytoken.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.tortatix.arc.securitytoken.R;

public class SlideView extends LinearLayout {
    private static final int DEFAULT_STATE = 2;
    private static final String TAG = "SlideView";
    private LinearLayout contentLayout;
    private LinearLayout menuLayout;
    private RelativeLayout holderLayout;
    private Scroller scroller;
    /**
     * Set once a move passes the slop, returned from onRequireTouchEvent, and cleared only by the
     * next ACTION_DOWN.
     */
    boolean isDragging = false;// true， 处于滑动状态
    boolean isIntercepted = false;
    private OnSlideListener onSlideListener;
    private int touchSlop;
    private Context context;
    /**
     * Starts at 85 dp and is converted to pixels in initView, so at a density of 2.0 it becomes
     * 170 px. setHolderWidth stores its argument as pixels, with no conversion.
     */
    private int holderWidth = 85;
    /**
     * Last touch point relative to this view; updated on press, and on moves only while dragging.
     */
    private int lastX = 0;
    private int lastY = 0;

    /**
     * Status codes passed to onSlide.
     */
    public interface OnSlideListener {
        int STATE_CLOSED = 0;
        int STATE_DRAGGING = 1;
        int STATE_OPENED = 2;

        void onSlide(View view, int status);
    }

    public SlideView(Context context) {
        super(context);
        initView();
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        context = getContext();
        ViewConfiguration viewConfig = ViewConfiguration.get(context);
        touchSlop = viewConfig.getScaledTouchSlop();
        scroller = new Scroller(context);
        setOrientation(LinearLayout.HORIZONTAL);
        // Inflates a merge layout into this view; the lookups below need it to supply view_content
        // and menu_parent as LinearLayouts.
        inflate(context, R.layout.slide_view_merge, this);
        contentLayout = (LinearLayout) findViewById(R.id.view_content);
        menuLayout = (LinearLayout) findViewById(R.id.menu_parent);
        holderWidth = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, holderWidth, getResources()
                        .getDisplayMetrics()));
    
    }
    public void setHolderWidth(int holderWidth) {
        this.holderWidth = holderWidth;
    }

    /**
     * Adds the view to the container so it fills it; calling this again adds a second child rather
     * than replacing the first.
     */
    public void setContentView(View view) {
        contentLayout.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenuView(View view) {
        menuLayout.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnSlideListener(OnSlideListener onSlideListener) {
        this.onSlideListener = onSlideListener;
    }

    /**
     * 设置收缩条目
     */
    public void shrink() {
        // At scroll 0 no animation is started.
        if (getScrollX() != 0) {
            this.smoothScrollTo(0, 0);
        }
    }

    /**
     * Returns isDragging, which a caller can use to decide whether to consume the event.
     */
    public boolean onRequireTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        // Read before any scrollTo in this call, so the release branch decides on the offset left
        // by the previous move.
        int scrollX = getScrollX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = false;
                lastX = x;
                lastY = y;

                // 在检测到用户触摸到屏幕时，如果当前View正在滑动，则取消滑动动画
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                if (onSlideListener != null)
                    onSlideListener.onSlide(this, OnSlideListener.STATE_DRAGGING);
                break;
            case MotionEvent.ACTION_MOVE:
                //根据当前坐标以及上个点坐标得到差值
                int dx = x - lastX;
                int dy = y - lastY;
                // 判断是否满足拖动条件，这里使用了ViewConfiguration.getScaledTouchSlop()
                // 指滑动的时候，手的移动要大于这个常量，才能拖动，否则认为用户只是点击
                if (Math.abs(dx) < Math.abs(dy) * 2) { // 这里是为了判断用户是纵向滑动还是横向滑动
                    // Example: dx = 10 and dy = 6 gives 10 < 12, so the move counts as vertical
                    // and is ignored. lastX is not updated here, so horizontal travel keeps adding
                    // up toward later checks.
                    break;
                }
                // Because lastX stays at the press point until dragging starts, dx here is the
                // total travel since the press.
                if (Math.abs(dx) > touchSlop) {
                    isDragging = true; // 拦截后续的 move, up 事件，直至 down 事件重置
                }
                if (isDragging) {  //容器自身跟随手指移动
                    //在超出holderWidth的时候不让滑动
                    int newScrollX = scrollX - dx;
                    if (dx != 0) {
                        if (newScrollX < 0) {
                            newScrollX = 0;
                        } else if (newScrollX > holderWidth) {
                            newScrollX = holderWidth;
                        }
                        this.scrollTo(newScrollX, 0);
                    }
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // ACTION_CANCEL snaps the same way as a lift. Example: with holderWidth 170 the
                // threshold is 127.5, so scrollX 130 opens and scrollX 127 closes.
                int newScrollX = 0;
                // 当滑动超过侧边布局宽度的四分之三时，则将其展示
                if (scrollX - holderWidth * 0.75 > 0) { //打开
                    newScrollX = holderWidth;
                }
                this.smoothScrollTo(newScrollX, 0);
                if (onSlideListener != null) {
                    // Reports the snap target as soon as the animation starts, not when it ends.
                    onSlideListener.onSlide(this, newScrollX != 0 ? OnSlideListener.STATE_OPENED : OnSlideListener.STATE_CLOSED);
                }
                break;
        }
        return isDragging;
    }

    /**
     * destY is ignored and the scroll is horizontal only. Duration is 3 ms per pixel, so going
     * from 100 back to 0 takes 300 ms, and a delta of 0 gives a duration of 0.
     */
    private void smoothScrollTo(int destX, int destY) {
        int scrollX = getScrollX();
        int delta = destX - scrollX;
        scroller.startScroll(scrollX, 0, delta, 0, Math.abs(delta) * 3);
        // The redraw calls computeScroll, which applies the scroller's next position.
        invalidate();
    }

    @Override
    public void computeScroll() {
        //判断Scroller是否执行完毕
        if (scroller.computeScrollOffset()) {
            this.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            // Asks for another frame, which repeats until computeScrollOffset returns false.
            postInvalidate();
        }
    }
}
