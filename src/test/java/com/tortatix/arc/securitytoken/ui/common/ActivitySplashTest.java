/*
 * Tests the launch path: ActivitySplash is started with the launcher's intent, and whatever it
 * starts next is read from its shadow. Start-up AsyncTasks run inline, and the paused main
 * looper's clock is advanced so delayed work fires. A first launch goes through ActivityGuide to
 * ActivityMain. A second launch in the same test goes straight to main, so first-run state
 * persists within a test.
 */
package com.tortatix.arc.securitytoken.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.ui.token.TempTokenFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    @Before
    public void runStartUpWorkInPlace() {
        // Swaps the executor used by ShadowPausedAsyncTask for one that runs each task on the
        // calling thread, so background start-up work has finished before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /** Launches the app as the launcher does and returns what the splash starts once it is done. */
    private static Intent launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, intent).setup().get();
        // Advances the looper clock by three seconds so the splash's delayed messages in that span
        // run. The splash must be finishing afterwards, otherwise no next activity would be read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private static ActivityGuide guide(Intent intent) {
        // Fails unless the splash sent the launch to the guide, then brings that guide up with the
        // same intent.
        assertEquals(ActivityGuide.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityGuide.class, intent).setup().get();
    }

    private static Intent leave(ActivityGuide guide) {
        // One second of looper time is enough for the guide to finish and start its next activity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(guide.isFinishing());
        return shadowOf(guide).getNextStartedActivity();
    }

    @Test
    public void firstRunGoesThroughTheGuideToMainAndTheSecondStraightToMain() {
        ActivityGuide guide = guide(launch());
        ((ViewPager) guide.findViewById(R.id.viewPager)).setCurrentItem(3);
        // Lets the page change settle before the start button is clicked.
        ShadowLooper.idleMainLooper();
        guide.findViewById(R.id.start).performClick();
        Intent main = leave(guide);
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());

        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, main).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentPage() instanceof TempTokenFragment);
        assertTrue(activity.getCurrentPage().isVisible());

        // A second launch within the same test skips the guide entirely.
        assertEquals(ActivityMain.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void swipingOntoTheLastGuidePageOpensMain() {
        ActivityGuide guide = guide(launch());
        ((ViewPager) guide.findViewById(R.id.viewPager)).setCurrentItem(4);
        // Selecting index 4 alone, with no click, makes the guide finish and start main within a
        // second.
        assertEquals(ActivityMain.class.getName(), leave(guide).getComponent().getClassName());
    }
}
