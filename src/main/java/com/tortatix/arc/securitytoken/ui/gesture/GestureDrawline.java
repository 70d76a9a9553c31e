/*
 * Draws the connecting lines of a 3×3 gesture lock and turns a finger stroke into a sequence of
 * point indexes. Touch events drive everything: ACTION_DOWN resets state and starts a stroke, each
 * event hit-tests the finger with pointAt, and addPoint records each new point. ACTION_UP builds
 * the digit string and hands it to the listener, either raw in edit mode or compared after
 * PasswordEncoder.encode in verify mode. The selected list is shared by onTouchEvent, onDraw and
 * the clear methods, and the point images are switched in step with it. Lines stay on screen after
 * the finger lifts until clearDrawlineState or the next touch clears them.
 */
package com.tortatix.arc.securitytoken.ui.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.util.PasswordEncoder;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码连线: lies over the 3×3 points, follows the finger, joins the points touched and reports
 * the drawn sequence when the finger lifts.
 */
public class GestureDrawline extends View {

    public interface GestureListener {
        /** 编辑模式: the points touched, one character ('1'..'9') each */
        void onGestureDrawn(String inputPasswd);

        /** 验证模式: the encoded sequence equals the stored key */
        void onPasswordCorrect();

        /** 验证模式: it does not */
        void onPasswordWrong();
    }

    /**
     * Indexed row-major 0..8, the same numbering pointAt returns and onDraw uses to place line
     * ends, so the list must hold the nine point views in that order.
     */
    private final List<ImageView> points;
    private final boolean isVerify;
    /**
     * Compared against the encoded sequence only when isVerify is true; edit mode never reads it.
     */
    private final String passWord;
    private final GestureListener listener;
    /**
     * Point indexes in the order they were touched, each at most once.
     */
    private final List<Integer> selected = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Runs the delayed clear on the main thread, where the view and its point images are updated.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearState();
        }
    };
    private boolean drawEnable = true;
    private boolean drawing = false;
    private boolean wrong = false;
    /**
     * Last touch position, used by onDraw for the trailing segment from the last point to the
     * finger while a stroke is in progress.
     */
    private float fingerX, fingerY;

    public GestureDrawline(Context context, List<ImageView> points, boolean isVerify, String passWord,
                           GestureListener listener) {
        super(context);
        this.points = points;
        this.isVerify = isVerify;
        this.passWord = passWord;
        this.listener = listener;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Stroke width is 4 density-independent pixels, e.g. 8 px at density 2.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 4);
    }

    public void setDrawEnable(boolean enable) {
        drawEnable = enable;
    }

    /**
     * Leaves the lines up (in the error colour when there is a delay) and clears them after
     * delayMs. A new touch clears them at once.
     */
    public void clearDrawlineState(long delayMs) {
        // Cancels any earlier pending clear, so only the latest delay counts.
        handler.removeCallbacks(clearRunnable);
        if (delayMs > 0) {
            wrong = true;
            for (int index : selected) {
                points.get(index).setImageResource(R.drawable.gesture_node_wrong);
            }
            invalidate();
            handler.postDelayed(clearRunnable, delayMs);
        } else {
            clearState();
        }
    }

    private void clearState() {
        handler.removeCallbacks(clearRunnable);
        selected.clear();
        wrong = false;
        drawing = false;
        for (ImageView point : points) {
            point.setImageResource(R.drawable.gesture_node_normal);
        }
        invalidate();
    }

    /**
     * The index of the point whose square (a sixth of a cell in from each side) holds (x, y), or
     * -1.
     */
    private int pointAt(float x, float y) {
        float block = getWidth() / 3f;
        // A view not yet laid out has width 0, so no point can be hit.
        if (block <= 0 || x < 0 || y < 0) {
            return -1;
        }
        int col = (int) (x / block);
        int row = (int) (y / block);
        // Touches right of or below the grid map to column or row 3 and are rejected.
        if (col > 2 || row > 2) {
            return -1;
        }
        float inX = x - col * block;
        float inY = y - row * block;
        // Example with width 300: block is 100, and a touch at (150, 250) gives col 1, row 2 and
        // offsets (50, 50), inside 16.7..83.3, so the result is 7. A touch at (105, 250) has inX 5
        // and returns -1.
        if (inX < block / 6 || inX > block * 5 / 6 || inY < block / 6 || inY > block * 5 / 6) {
            return -1;
        }
        return row * 3 + col;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are still consumed while disabled, so nothing underneath receives the stroke.
        if (!drawEnable) {
            return true;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke cancels a pending delayed clear and drops the previous lines before
                // the first point is added.
                clearState();
                drawing = true;
                addPoint(pointAt(fingerX, fingerY));
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    addPoint(pointAt(fingerX, fingerY));
                }
                break;
            case MotionEvent.ACTION_UP:
                // Ignores an UP whose stroke was never started here or was cancelled.
                if (!drawing) {
                    break;
                }
                drawing = false;
                // A stroke that touched no point reports nothing to the listener.
                if (!selected.isEmpty()) {
                    StringBuilder sequence = new StringBuilder();
                    for (int index : selected) {
                        // Indexes are shifted by one, so touching the top row left to right and
                        // then the centre gives "1235".
                        sequence.append(index + 1);
                    }
                    if (!isVerify) {
                        listener.onGestureDrawn(sequence.toString());
                    } else if (PasswordEncoder.encode(sequence.toString()).equals(passWord)) {
                        listener.onPasswordCorrect();
                    } else {
                        listener.onPasswordWrong();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearState();
                break;
        }
        invalidate();
        // Returning true keeps the following MOVE and UP events of the gesture coming to this
        // view.
        return true;
    }

    /** 每个点只记录一次 */
    private void addPoint(int index) {
        if (index >= 0 && !selected.contains(index)) {
            selected.add(index);
            points.get(index).setImageResource(R.drawable.gesture_node_pressed);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selected.isEmpty()) {
            return;
        }
        // The colour follows wrong, which clearDrawlineState sets for a delayed clear and
        // clearState resets.
        paint.setColor(getResources().getColor(wrong ? R.color.gesture_line_wrong : R.color.gesture_line));
        float block = getWidth() / 3f;
        float lastX = 0, lastY = 0;
        for (int i = 0; i < selected.size(); i++) {
            // Line ends sit at cell centres: index 7 with block 100 maps to (150, 250).
            float x = (selected.get(i) % 3 + 0.5f) * block;
            float y = (selected.get(i) / 3 + 0.5f) * block;
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            lastX = x;
            lastY = y;
        }
        if (drawing) {
            canvas.drawLine(lastX, lastY, fingerX, fingerY, paint);
        }
    }
}
