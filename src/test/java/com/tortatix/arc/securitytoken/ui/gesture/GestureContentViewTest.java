/*
 * Tests GestureContentView attached to a FrameLayout and driven by synthetic MotionEvents
 * dispatched to that parent. The pad is treated as a 3 by 3 grid of equal cells across the
 * parent's width, and draw turns point numbers 1 to 9 into cell centres. The listener logs each
 * callback as a string in calls, so every test asserts the exact order and content. With verify
 * false the pad reports the drawn sequence; with verify true it compares against the encoded
 * password and reports correct or wrong.
 */
package com.tortatix.arc.securitytoken.ui.gesture;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.tortatix.arc.securitytoken.util.PasswordEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The gesture pad inside its parent, driven by MotionEvents over the points. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GestureContentViewTest {

    /**
     * Callback log. JUnit makes a fresh test instance per test, so the log starts empty each time.
     */
    private final List<String> calls = new ArrayList<>();
    private final GestureDrawline.GestureListener listener = new GestureDrawline.GestureListener() {
        @Override
        public void onGestureDrawn(String inputPasswd) {
            calls.add("drawn " + inputPasswd);
        }

        @Override
        public void onPasswordCorrect() {
            calls.add("correct");
        }

        @Override
        public void onPasswordWrong() {
            calls.add("wrong");
        }
    };
    private Activity activity;
    private FrameLayout parent;

    @Before
    public void setUp() {
        // A bare Activity whose content is the FrameLayout, so the parent gets a real size once
        // layout runs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
    }

    /**
     * Builds the pad, attaches it to parent, then idles the main looper so layout has run and
     * parent.getWidth() is non-zero before draw reads it.
     */
    private GestureContentView pad(boolean verify, String passWord) {
        GestureContentView view = new GestureContentView(activity, verify, passWord, listener);
        view.setParentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** Draws through the centres of the given points (1..9) with the finger, then lifts it. */
    private void draw(int... points) {
        // Each cell is a third of the parent's width, and rows use the same size, so the grid is
        // taken as square. With width 480, block is 160, and point 6 (p = 5) lands at x = 2.5 ×
        // 160 = 400, y = 1.5 × 160 = 240.
        float block = parent.getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        // Runs points.length + 1 times. Index 0 is DOWN on the first point, the middle indexes are
        // MOVEs, and the extra last pass repeats the final point (Math.min clamps the index) as
        // UP. For draw(1, 4, 7, 8) the events are DOWN 1, MOVE 4, MOVE 7, MOVE 8, UP 8.
        for (int i = 0; i <= points.length; i++) {
            int p = points[Math.min(i, points.length - 1)] - 1;
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = (p % 3 + 0.5f) * block;
            float y = (p / 3 + 0.5f) * block;
            // Event times step 10 ms from the shared down time t. Each event is recycled right
            // after dispatch.
            MotionEvent event = MotionEvent.obtain(t, t + i * 10, action, x, y, 0);
            parent.dispatchTouchEvent(event);
            event.recycle();
            if (i > 0 && i < points.length) {
                // halfway to the next point: over the gap between cells, which adds nothing
                int q = points[i] - 1;
                event = MotionEvent.obtain(t, t + i * 10 + 5, MotionEvent.ACTION_MOVE,
                        (x + (q % 3 + 0.5f) * block) / 2, (y + (q / 3 + 0.5f) * block) / 2, 0);
                parent.dispatchTouchEvent(event);
                event.recycle();
            }
        }
    }

    @Test
    public void editModeReportsEachPointOnceInOrder() {
        pad(false, "");
        // setParentView leaves the parent with two children.
        assertEquals(2, parent.getChildCount());
        // Passing back over 2 does not add it again, so the report is 123654.
        draw(1, 2, 3, 6, 5, 2, 4);
        assertEquals("[drawn 123654]", calls.toString());
    }

    @Test
    public void verifyModeComparesTheEncodedSequence() {
        // Verify mode against the encoded form of "1478". Only correct or wrong is logged here, no
        // drawn entry.
        GestureContentView view = pad(true, PasswordEncoder.encode("1478"));
        draw(1, 4, 7, 8);
        // Resets the drawn line with a zero delay so the next drawing starts fresh.
        view.clearDrawlineState(0L);
        draw(1, 4, 7, 9);
        view.clearDrawlineState(1300L);
        // a new touch during the error display starts a fresh drawing
        draw(1, 4, 7, 8);
        assertEquals("[correct, wrong, correct]", calls.toString());
    }

    @Test
    public void disabledPadReportsNothing() {
        GestureContentView view = pad(true, PasswordEncoder.encode("1478"));
        // While drawing is disabled, a full correct pattern logs nothing. Re-enabling is enough
        // for the next drawing to count, with no clear in between.
        view.setDrawEnable(false);
        draw(1, 4, 7, 8);
        assertEquals(0, calls.size());
        view.setDrawEnable(true);
        draw(1, 4, 7, 8);
        assertEquals("[correct]", calls.toString());
    }
}
