/*
 * Tests that a FragmentActivity coming to the foreground starts ActivityGestureVerify for a
 * result. This happens only when the start-up lock flag is on and a non-empty gesture key is
 * stored, and not again while a lock screen is still held. comeBack drives one foreground-and-back
 * cycle and returns what was started. release() after each test clears the manager's static state.
 */
package com.tortatix.arc.securitytoken.ui.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;

import com.tortatix.arc.securitytoken.ui.common.ActivityGestureVerify;
import com.tortatix.arc.securitytoken.util.GestureSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Through ActivityLifecycleTracker, which ArcApplication registers. */
@RunWith(RobolectricTestRunner.class)
public class GestureLockManagerTest {
    /**
     * Created but not started in setUp; the first comeBack does the first start.
     */
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    private boolean stopped;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(FragmentActivity.class).create();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Without this, a lock screen held by one test would stop the next test's from starting.
        GestureLockManager.release();
    }

    /** The app comes to the foreground and goes back: returns what was started for a result. */
    private ShadowActivity.IntentForResult comeBack() {
        // After the first stop the activity must go through restart rather than start; stopped
        // records which is needed.
        if (stopped) {
            controller.restart();
        } else {
            controller.start();
        }
        // Runs the work posted while coming to the foreground before the activity is stopped
        // again.
        ShadowLooper.idleMainLooper();
        controller.stop();
        stopped = true;
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void withTheLockOnAndAKeyTheVerifyScreenStartsForRequestCodeZero() {
        GestureSettings.setGestureLockStartup(activity, true);
        GestureSettings.setGestureKey(activity, "encoded");

        ShadowActivity.IntentForResult started = comeBack();
        assertEquals(ActivityGestureVerify.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode);

        // while the lock screen is up it is not started again; once it is gone, it is
        assertNull(comeBack());
        // Releasing the manager stands for the lock screen going away. The next return starts it
        // again with request code 0.
        GestureLockManager.release();
        assertEquals(0, comeBack().requestCode);
    }

    @Test
    public void withoutTheLockOrWithoutAKeyNothingStarts() {
        GestureSettings.setGestureKey(activity, "encoded");
        // A key with the flag off starts nothing.
        assertNull(comeBack());

        GestureSettings.setGestureLockStartup(activity, true);
        GestureSettings.setGestureKey(activity, "");
        // The flag on with an empty key starts nothing either.
        assertNull(comeBack());
    }
}
