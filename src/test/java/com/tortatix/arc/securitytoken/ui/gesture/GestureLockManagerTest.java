package com.tortatix.arc.securitytoken.ui.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.tortatix.arc.securitytoken.ui.common.ActivityGestureVerify;
import com.tortatix.arc.securitytoken.util.GestureSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GestureLockManagerTest {
    private FragmentActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        GestureLockManager.release();
    }

    /**
     * The app comes to the foreground and goes back, as ActivityLifecycleTracker reports it;
     * returns what was started for a result.
     */
    private ShadowActivity.IntentForResult comeBack() {
        GestureLockManager.getInstance(activity).onAppForeground();
        GestureLockManager.onAppBackground();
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
        GestureLockManager.release();
        assertEquals(0, comeBack().requestCode);
    }

    @Test
    public void withoutTheLockOrWithoutAKeyNothingStarts() {
        GestureSettings.setGestureKey(activity, "encoded");
        assertNull(comeBack());

        GestureSettings.setGestureLockStartup(activity, true);
        GestureSettings.setGestureKey(activity, "");
        assertNull(comeBack());
    }
}
