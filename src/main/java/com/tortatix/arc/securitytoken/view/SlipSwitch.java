/*
 * Draws an on/off switch from four bitmaps and lets the user drag its thumb; the view is always
 * sized to the on-background bitmap. While the view is touched, the thumb follows currentX, and
 * the half of the background that currentX is in picks which background and thumb bitmap to draw.
 * On release, the side where the finger lifts sets the new state, and the listener is told only if
 * the state changed. setSwitchState and updateSwitchState change the state from code without
 * calling the listener.
 */
package com.tortatix.arc.securitytoken.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.util.DimenUtils;

public class SlipSwitch extends View implements View.OnTouchListener {
    /**
     * Gap in dp kept between the thumb and the background's ends; converted to pixels in init.
     */
    private static final int PADDING_DP = 3;
    private Bitmap bgOnBitmap, bgOffBitmap, thumbOnBitmap, thumbPressedBitmap;
    private OnSwitchListener onSwitchListener;

    /**
     * Touch x positions in view pixels. currentX keeps the last touch position after release, and
     * onDraw still uses it to choose the background and thumb bitmaps.
     */
    private float downX, currentX;
    private boolean isTouching = false;
    private boolean isOn = false;
    private Context context = null;
    private int padding = -1;

    private Rect thumbOnRect, thumbOffRect;

    public interface OnSwitchListener {
        void onSwitchChanged(boolean isSwitchOn);
    }
    public SlipSwitch(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SlipSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        setOnTouchListener(this);
        /* 加载图片资源 */
        setImageResource(R.drawable.btn_slip_bg_on, R.drawable.btn_slip_bg_off,
                R.drawable.btn_on, R.drawable.btn_on);
        padding = DimenUtils.dpToPx(context, PADDING_DP);
    }

    /** 设置图片资源 */
    protected void setImageResource(int bgOnId, int bgOffId, int thumbOnId, int thumbPressedId) {
        bgOnBitmap = BitmapFactory.decodeResource(this.getResources(), bgOnId);
        bgOffBitmap = BitmapFactory.decodeResource(this.getResources(), bgOffId);
        thumbOnBitmap = BitmapFactory.decodeResource(this.getResources(), thumbOnId);
        thumbPressedBitmap = BitmapFactory.decodeResource(this.getResources(), thumbPressedId);
        //这里注意使用thumbPressedBitmap,thumbOnBitmap，由于盛放他们的内容框应该是一样大的。
        thumbOnRect = new Rect(bgOffBitmap.getWidth() - thumbPressedBitmap.getWidth(), 0, bgOffBitmap.getWidth(), thumbPressedBitmap.getHeight());// on当前值
        thumbOffRect = new Rect(0, 0, thumbOnBitmap.getWidth(), thumbOnBitmap.getHeight());// off当前值
    }

    public boolean isSwitchOn() {
        return isOn;
    }

    protected boolean getSwitchState() {
        return isOn;
    }

    /** 设置开关状态 */
    public void setSwitchState(boolean toggle) {
        isOn = toggle;
        invalidate();
    }

    /**
     * Works like setSwitchState but also replaces the stored context.
     */
    public void updateSwitchState(Context context, boolean isSwitchOn) {
        this.context = context;
        this.isOn = isSwitchOn;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        float x;
        float subBitmap;
        // Integer division: a background 101 wide gives a split point of 50.
        if (currentX < (bgOnBitmap.getWidth() / 2)) {
            canvas.drawBitmap(bgOffBitmap, matrix, paint);// 画出关闭时的背景
        } else {
            canvas.drawBitmap(bgOnBitmap, matrix, paint);// 画出打开时的背景
        }
        if (isTouching) {// 是否是在滑动状态,
            // While dragging, the thumb centres on the finger; with a thumb 40 wide and the finger
            // at 70, x is 50. Past the right edge the thumb is pinned to the end.
            if (currentX > bgOnBitmap.getWidth()) {
                x = bgOnBitmap.getWidth() - thumbOnBitmap.getWidth();
            } else {
                x = currentX - thumbOnBitmap.getWidth() / 2;//居中
            }
        } else {
            if (isOn) {
                x = thumbOnRect.left;
                canvas.drawBitmap(bgOnBitmap, matrix, paint);// 画出打开时的背景
            } else {
                x = thumbOffRect.left;
                canvas.drawBitmap(bgOffBitmap, matrix, paint);// 画出关闭时的背景
            }
        }

        // Keeps the thumb inside the padding. Example: background 100, thumb 40 and padding 6 (3
        // dp at density 2) hold x between 6 and 54.
        if (x < padding) {
            x = padding;
        } else if (x > bgOnBitmap.getWidth() - thumbOnBitmap.getWidth() - padding) {
            x = bgOnBitmap.getWidth() - thumbOnBitmap.getWidth() - padding;
        }

        if (currentX < (bgOnBitmap.getWidth() / 2)) {// 画出手指滑动的滑块,根据当前位置来画,X在前半段内
            // The pixel difference is halved with integer division before it is widened to float,
            // so an odd difference rounds down.
            subBitmap = (bgOffBitmap.getHeight() - thumbOnBitmap.getHeight()) / 2;//subBitmap是滑块上下的距离
            canvas.drawBitmap(thumbOnBitmap, x, subBitmap, paint);
        } else {// X在后半段内
            subBitmap = (bgOnBitmap.getHeight() - thumbPressedBitmap.getHeight()) / 2;
            canvas.drawBitmap(thumbPressedBitmap, x, subBitmap, paint);// 画出打开时滑块

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs and always takes the background bitmap's size.
        setMeasuredDimension(bgOnBitmap.getWidth(), bgOnBitmap.getHeight());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean wasOn = isOn;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://按下
                // Runs before the bounds check, so even a press that is then refused stops the
                // parent from intercepting the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getX() > bgOnBitmap.getWidth()
                        || event.getY() > bgOnBitmap.getHeight()) {
                    // A press right of or below the background is not consumed here, and
                    // isTouching stays false.
                    return false;
                }
                isTouching = true;
                downX = event.getX();
                currentX = downX;
                break;
            case MotionEvent.ACTION_MOVE://移动
                currentX = event.getX();

                break;
            case MotionEvent.ACTION_UP://松开的时候
            case MotionEvent.ACTION_CANCEL:
                isTouching = false;
                wasOn = isOn;
                // Uses the lift position, not downX, so a plain tap on the right half turns the
                // switch on. With width 100, x 50 turns it on and x 49.9 turns it off.
                if (event.getX() >= (bgOnBitmap.getWidth() / 2)) {//谨慎用>=
                    isOn = true;
                } else {
                    isOn = false;
                }
                if (null != onSwitchListener && wasOn != isOn) {//回调
                    onSwitchListener.onSwitchChanged(isOn);
                }
                break;
            default:
                break;
        }
        // Redraws after every event, including unhandled action types.
        invalidate();
        return true;
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        this.onSwitchListener = listener;
    }

}
