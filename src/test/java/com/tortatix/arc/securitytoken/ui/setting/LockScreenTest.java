/*
 * Tests ActivityGestureVerify as opened from the request ActivityMain makes when the start-up lock
 * is on with pattern 1478. setUp stores the key and flag before main comes up, then opens the lock
 * screen from main's recorded intent. The GestureVerifyFragment's view is used as the pad. The
 * wrong-try count and the error and lock times persist in GestureSettings. Tests read them back,
 * or preset them before reopening, and advance the looper clock to pass the rest period.
 */
package com.tortatix.arc.securitytoken.ui.setting;

import static com.tortatix.arc.securitytoken.ui.setting.SettingsApp.draw;
import static com.tortatix.arc.securitytoken.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.ui.common.ActivityGestureVerify;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.util.GestureSettings;
import com.tortatix.arc.securitytoken.util.PasswordEncoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** The lock screen that the start-up lock puts up when the app comes to the foreground. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    @Rule
    public final TestHost host = new TestHost(SettingsApp.SEED);
    private ActivityMain main;
    private ShadowActivity.IntentForResult started;
    private ActivityGestureVerify lock;
    private View pad;

    @Before
    public void setUp() throws Exception {
        SettingsApp.start();
        // Settings are written on the application context, so main and the lock screen read the
        // same values.
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        GestureSettings.setGestureKey(app, PasswordEncoder.encode("1478"));
        GestureSettings.setGestureLockStartup(app, true);
        main = SettingsApp.main();
        // The request main made while coming up; every open reuses its intent.
        started = shadowOf(main).getNextStartedActivityForResult();
        open();
    }

    /** Opens a lock screen, as the lock manager's intent does. */
    private void open() {
        // setup runs create, start and resume. idle lets the fragment transaction commit before
        // the tag lookup.
        lock = Robolectric.buildActivity(ActivityGestureVerify.class, started.intent).setup().get();
        idle();
        // pad is reassigned on every open, so tip and draw always target the newest screen.
        pad = lock.getFragmentManager().findFragmentByTag(GestureVerifyFragment.class.getCanonicalName()).getView();
    }

    private String tip() {
        return ((TextView) pad.findViewById(R.id.text_tip)).getText().toString();
    }

    /**
     * Reads main's private updateChecker by reflection; null means no update check has been set
     * up.
     */
    private Object updateChecker() throws Exception {
        Field field = ActivityMain.class.getDeclaredField("updateChecker");
        field.setAccessible(true);
        return field.get(main);
    }

    @Test
    public void theRightPatternReturnsToMainWhichThenChecksForUpdates() throws Exception {
        assertEquals(ActivityGestureVerify.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode);
        // No update check is set up before the lock is passed.
        assertNull(updateChecker());

        draw(pad, 1, 4, 7, 8);
        assertTrue(lock.isFinishing());
        assertEquals(ActivityGestureVerify.RESULT_OK, shadowOf(lock).getResultCode());
        // Hands the result to main with the original intent. Only after this does main set up the
        // update checker.
        shadowOf(main).receiveResult(started.intent, shadowOf(lock).getResultCode(), null);
        assertNotNull(updateChecker());
    }

    @Test
    public void wrongPatternsCountDownThenThePadRestsFiveMinutes() {
        // Three wrong drawings show 4, 3 and then 2 tries left.
        for (int left = 4; left > 1; left--) {
            draw(pad, 1, 2, 3, 6);
            assertEquals(lock.getString(R.string.left_times_to_try, "" + left), tip());
        }
        // The fourth wrong drawing shows the four-mistakes tip and stores a count of 0.
        draw(pad, 1, 2, 3, 6);
        assertEquals(lock.getString(R.string.have_mistaked_four_times), tip());
        assertEquals(0, GestureSettings.getGestureTryTimes(lock));

        // The fifth wrong drawing stores -1 and starts a five-minute rest shown as 05:00.
        draw(pad, 1, 2, 3, 6);
        assertEquals(lock.getString(R.string.have_a_rest, "05:00"), tip());
        assertEquals(-1, GestureSettings.getGestureTryTimes(lock));
        // 300 − 61 = 239 seconds remain, shown as 03:59.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(lock.getString(R.string.have_a_rest, "03:59"), tip());
        // locked: the right pattern does nothing
        draw(pad, 1, 4, 7, 8);
        assertTrue(!lock.isFinishing());

        // Another 240 seconds makes 301 in all, past the rest. The stored count is back to 4, and
        // the right pattern then finishes the screen.
        ShadowLooper.idleMainLooper(240, TimeUnit.SECONDS);
        assertEquals(4, GestureSettings.getGestureTryTimes(lock));
        draw(pad, 1, 4, 7, 8);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void theStoredCountAndLockAreReadWhenTheScreenOpens() {
        // Stored times are wall-clock milliseconds written as strings.
        long now = System.currentTimeMillis();
        // two failures, the first ten minutes ago: the count goes on
        GestureSettings.setGestureTryTimes(lock, 2);
        GestureSettings.setGestureErrorTime(lock, "" + (now - 10 * 60000));
        open();
        assertEquals(lock.getString(R.string.left_times_to_try, "3"), tip());
        // more than twenty minutes after the first failure the count is full again
        GestureSettings.setGestureErrorTime(lock, "" + (now - 21 * 60000));
        open();
        // With the first error 21 minutes ago, one wrong drawing shows 4 left, the same as a first
        // failure, so the count started over.
        draw(pad, 1, 2, 3, 6);
        assertEquals(lock.getString(R.string.left_times_to_try, "4"), tip());

        // locked a minute ago: the rest goes on and the pad takes nothing
        GestureSettings.setGestureTryTimes(lock, -1);
        // Read afresh so time spent in earlier steps cannot shift the display. 300 − 59.5 = 240.5
        // seconds remain, shown as 04:00.
        GestureSettings.setGestureLockTime(lock, "" + (System.currentTimeMillis() - 59500));
        open();
        assertEquals(lock.getString(R.string.have_a_rest, "04:00"), tip());
        draw(pad, 1, 4, 7, 8);
        assertTrue(!lock.isFinishing());
        // locked six minutes ago: the full count is back
        GestureSettings.setGestureLockTime(lock, "" + (now - 6 * 60000));
        open();
        assertEquals(4, GestureSettings.getGestureTryTimes(lock));
        draw(pad, 1, 4, 7, 8);
        assertTrue(lock.isFinishing());
    }
}
