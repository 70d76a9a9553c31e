/*
 * Drives ActivityMain's settings pages through SettingsApp: click returns the page reached by
 * clicking a view id, and draw traces a pattern on a page's view. A TestHost rule seeded with
 * SettingsApp.SEED hosts each test, on a fixed 360x640dp xhdpi configuration. Results are checked
 * in GestureSettings. Creating needs a pattern of at least four points drawn twice alike. Changing
 * first asks for the current pattern. Deleting asks for it, then for confirmation in a dialog.
 */
package com.tortatix.arc.securitytoken.ui.setting;

import static com.tortatix.arc.securitytoken.ui.setting.SettingsApp.click;
import static com.tortatix.arc.securitytoken.ui.setting.SettingsApp.draw;
import static com.tortatix.arc.securitytoken.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.GestureSettings;
import com.tortatix.arc.securitytoken.util.PasswordEncoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Settings → start-up lock: create, change and delete the gesture, drawn on the pad. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GestureLockTest {
    @Rule
    public final TestHost host = new TestHost(SettingsApp.SEED);
    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        SettingsApp.start();
        main = SettingsApp.main();
    }

    /**
     * Reads the text of the TextView with the given id on a page's view. The cast fails if that id
     * is not a TextView.
     */
    private String text(BaseSystemFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /**
     * Presses back on main and idles so the page pop completes before the current page is read.
     */
    private BaseSystemFragment back() {
        main.onBackPressed();
        idle();
        return main.getCurrentPage();
    }

    @Test
    public void createTheLockWithTwoMatchingDrawings() {
        BaseSystemFragment setting = click(main, R.id.setting_btn);
        // With the lock off, the start-up lock item is shown and reads no_start_up.
        assertEquals(View.VISIBLE, setting.getView().findViewById(R.id.startUpLockLayoutItem).getVisibility());
        assertEquals(main.getString(R.string.no_start_up), text(setting, R.id.startUpLockTextView));
        assertTrue(click(main, R.id.startUpLockLayoutItem) instanceof StartLockSettingFragment);
        BaseSystemFragment edit = click(main, R.id.createStartLockLayoutItem);
        assertTrue(edit instanceof GestureEditFragment);

        // Three points are refused with the at-least-four tip and do not count as the first
        // drawing. The next drawing, 1236, is taken as the first.
        draw(edit.getView(), 1, 2, 3);
        assertEquals(main.getString(R.string.at_least_four_point), text(edit, R.id.text_tip));
        draw(edit.getView(), 1, 2, 3, 6);
        assertEquals(main.getString(R.string.setting_gesture_password_again), text(edit, R.id.text_set_gesture));
        // A second drawing that differs shows the mismatch tip and leaves the lock off.
        draw(edit.getView(), 1, 2, 3, 5);
        assertEquals(main.getString(R.string.is_different_with_the_first_time), text(edit, R.id.text_tip));
        assertFalse(GestureSettings.isGestureLockStartup(main));
        // 1236 still matches after the mismatch, so the first drawing was kept.
        draw(edit.getView(), 1, 2, 3, 6);

        assertTrue(GestureSettings.isGestureLockStartup(main));
        // The stored key is the encoded digit sequence of the pattern.
        assertEquals(PasswordEncoder.encode("1236"), GestureSettings.getGestureKey(main));
        BaseSystemFragment lockSetting = main.getCurrentPage();
        assertTrue(lockSetting instanceof StartLockSettingFragment);
        // With a pattern stored, the create item is hidden.
        assertEquals(View.GONE, lockSetting.getView().findViewById(R.id.createStartLockLayoutItem).getVisibility());
        // Back returns the same settings page instance, whose status now reads start_up.
        assertEquals(setting, back());
        assertEquals(main.getString(R.string.start_up), text(setting, R.id.startUpLockTextView));
    }

    /** With the lock on (pattern 1236), the start-up lock page reached from settings. */
    private BaseSystemFragment lockPage() {
        // Writes the key and flag directly instead of drawing, so each test starts with the lock
        // on for 1236.
        GestureSettings.setGestureKey(main, PasswordEncoder.encode("1236"));
        GestureSettings.setGestureLockStartup(main, true);
        click(main, R.id.setting_btn);
        return click(main, R.id.startUpLockLayoutItem);
    }

    @Test
    public void modifyAsksForTheCurrentPatternThenANewOne() {
        lockPage();
        BaseSystemFragment verify = click(main, R.id.updateStartLockLayoutItem);
        assertTrue(verify instanceof GestureVerifyFragment);
        // The right current pattern moves straight on to the edit page.
        draw(verify.getView(), 1, 2, 3, 6);
        BaseSystemFragment edit = main.getCurrentPage();
        assertTrue(edit instanceof GestureEditFragment);
        // The new pattern is drawn twice and replaces the stored key, then the lock-setting page
        // returns.
        draw(edit.getView(), 7, 8, 9, 6);
        draw(edit.getView(), 7, 8, 9, 6);
        assertEquals(PasswordEncoder.encode("7896"), GestureSettings.getGestureKey(main));
        assertTrue(main.getCurrentPage() instanceof StartLockSettingFragment);
    }

    @Test
    public void deleteAsksForThePatternConfirmsAndTurnsTheLockOff() {
        BaseSystemFragment lockSetting = lockPage();
        BaseSystemFragment verify = click(main, R.id.deleteStartLockLayoutItem);
        draw(verify.getView(), 1, 2, 3, 6);
        // Confirms the dialog tagged "DeleteGesture". This turns the flag off and stores "" as the
        // key.
        SettingsApp.pressDialog(main, "DeleteGesture", R.id.positiveButton);
        assertFalse(GestureSettings.isGestureLockStartup(main));
        assertEquals("", GestureSettings.getGestureKey(main));
        // The same lock-setting instance stays current, with its create item visible again.
        assertEquals(lockSetting, main.getCurrentPage());
        assertEquals(View.VISIBLE, lockSetting.getView().findViewById(R.id.createStartLockLayoutItem).getVisibility());
        assertEquals(main.getString(R.string.no_start_up), text(back(), R.id.startUpLockTextView));
    }
}
