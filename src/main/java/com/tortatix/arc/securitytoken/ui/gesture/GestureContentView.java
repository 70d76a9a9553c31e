/*
 * Lays out nine point images as a 3x3 grid of cells, each one third of the width. It also owns the
 * GestureDrawline that draws between the points and checks or reports each gesture. Nothing shows
 * until setParentView adds the grid and then the line view above it, which receives the touches.
 * The remaining public methods forward to the line view.
 */
package com.tortatix.arc.securitytoken.ui.gesture;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tortatix.arc.securitytoken.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码九宫格: nine points filling the (square) container, with a GestureDrawline over them
 * that takes the touches.
 */
public class GestureContentView extends ViewGroup {

    private final List<ImageView> points = new ArrayList<>();
    private final GestureDrawline gestureDrawline;

    /**
     * @param isVerify true: check each drawing against passWord (PasswordEncoder form); false:
     *                 hand every drawing to onGestureDrawn
     */
    public GestureContentView(Context context, boolean isVerify, String passWord,
                              GestureDrawline.GestureListener listener) {
        super(context);
        // Row-major order, from index 0 at top left to 8 at bottom right. The same list, in this
        // order, goes to GestureDrawline.
        for (int i = 0; i < 9; i++) {
            ImageView point = new ImageView(context);
            point.setImageResource(R.drawable.gesture_node_normal);
            point.setScaleType(ImageView.ScaleType.FIT_CENTER);
            points.add(point);
            addView(point);
        }
        gestureDrawline = new GestureDrawline(context, points, isVerify, passWord, listener);
    }

    /**
     * Adds the points and, on top of them, the line view to parent, both filling it.
     */
    public void setParentView(ViewGroup parent) {
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the grid, so it sits on top and gets touch events first.
        parent.addView(gestureDrawline, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cells depend on the width alone; the grid covers a width-by-width square from the top
        // left.
        int block = getMeasuredWidth() / 3;
        // Each point is two thirds of a cell. Example: width 900 gives cells of 300 and points of
        // 200.
        int side = MeasureSpec.makeMeasureSpec(block * 2 / 3, MeasureSpec.EXACTLY);
        for (ImageView point : points) {
            point.measure(side, side);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int block = (r - l) / 3;
        for (int i = 0; i < points.size(); i++) {
            // block / 6 centres the point in its cell. A 300 cell leaves 50 on each side of a 200
            // point, so index 4 spans 350 to 550 both ways.
            int left = (i % 3) * block + block / 6;
            int top = (i / 3) * block + block / 6;
            points.get(i).layout(left, top, left + block * 2 / 3, top + block * 2 / 3);
        }
    }

    /**
     * Clears the drawn lines after delayMs (0: at once); a delay shows them as wrong until then.
     */
    public void clearDrawlineState(long delayMs) {
        gestureDrawline.clearDrawlineState(delayMs);
    }

    /** false: touches draw nothing and report nothing */
    public void setDrawEnable(boolean enable) {
        gestureDrawline.setDrawEnable(enable);
    }
}
