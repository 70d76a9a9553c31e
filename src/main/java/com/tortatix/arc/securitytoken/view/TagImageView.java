/*
 * Draws a red dot in the top-right corner of an image; the dot shows by default and setTag and
 * clearTag switch it on and off and redraw.
 */
package com.tortatix.arc.securitytoken.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * 在右上角显示红点
 */
public final class TagImageView extends ImageView{

    /**
     * Starts true, so the dot shows until clearTag is called.
     */
    private boolean showTag = true;
    public TagImageView(Context context) {
        super(context);
    }

    public TagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes no argument, so it overloads View.setTag(Object) rather than replacing it.
     */
    public void setTag() {
        showTag = true;
        invalidate();
    }

    public void clearTag(){
        showTag = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showTag) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.parseColor("#ffff5252"));
            int width, height;
            width = getWidth();
            height = getHeight();
            // Before layout the size is 0, so the dot is skipped and an error is logged.
            if (width == 0 || height == 0) {
                Log.e("TagImageView", "imageWidth or height is 0!");
                return;
            }
            // The radius is a tenth of the shorter side and the circle touches the top and right
            // edges; a 200x100 view gives radius 10, centred at (190, 10).
            int radii = Math.min(width, height) / 10;
            canvas.drawCircle(width - radii, radii, radii, paint);
        }
    }
}
