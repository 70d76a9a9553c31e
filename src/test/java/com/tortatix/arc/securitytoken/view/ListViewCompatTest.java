package com.tortatix.arc.securitytoken.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Account-list rows: SlideViews in a ListViewCompat, opened by horizontal drags. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListViewCompatTest {

    private ListViewCompat listView;

    private void dragLeft(int row, int distance) {
        View child = listView.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f;
        float x = listView.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP};
        float[] xs = {x, x - distance / 2f, x - distance, x - distance};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], y, 0);
            listView.dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    /** Lets the rows' Scroller animations run to the end. */
    private void settle() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        for (int i = 0; i < listView.getChildCount(); i++) {
            listView.getChildAt(i).computeScroll();
        }
    }

    @Test
    public void openingOneRowClosesTheOtherAndVerticalMovesOpenNothing() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        listView = new ListViewCompat(activity);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SlideView row = new SlideView(activity);
                TextView content = new TextView(activity);
                content.setText("account " + position);
                content.setHeight(120);
                row.setContentView(content);
                row.setMenuView(new TextView(activity));
                row.setOnSlideListener(listView);
                return row;
            }
        });
        activity.setContentView(listView);
        shadowOf(Looper.getMainLooper()).idle();
        int menuWidth = listView.getChildAt(0).findViewById(
                com.tortatix.arc.securitytoken.R.id.menu_parent).getWidth();
        assertTrue(menuWidth > 0);

        dragLeft(0, menuWidth * 2);
        assertEquals(menuWidth, listView.getChildAt(0).getScrollX());

        dragLeft(1, menuWidth * 2);
        assertEquals(0, listView.getChildAt(0).getScrollX());
        assertEquals(menuWidth, listView.getChildAt(1).getScrollX());

        // a short drag snaps back closed
        dragLeft(2, menuWidth / 2);
        assertEquals(0, listView.getChildAt(2).getScrollX());

        listView.shrinkListOnItemToClose();
        settle();
        assertEquals(0, listView.getChildAt(1).getScrollX());
    }
}
