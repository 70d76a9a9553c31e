/*
 * Drives the forgotten-pattern reset from start to finish under Robolectric. setUp stores an
 * encoded pattern and turns the start-up lock on. The shared forgot helper then walks from the
 * pattern page's forget link through the account-verify dialog, the account-name page, the
 * SMS-code page and the final confirmation dialog, and checks that the lock is off and the key
 * empty. Both tests run that same helper from two entry points: the lock activity that
 * ActivityMain starts, and the settings page's change-lock row. They differ only in how they find
 * the top page and in what must follow the reset.
 */
package com.tortatix.arc.securitytoken.ui.setting;

import static com.tortatix.arc.securitytoken.TestHost.await;
import static com.tortatix.arc.securitytoken.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.widget.EditText;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.ui.common.ActivityGestureVerify;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.GestureSettings;
import com.tortatix.arc.securitytoken.util.PasswordEncoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Forgot the pattern: a bound account name, then the SMS code that the stand-in checks. */
@RunWith(RobolectricTestRunner.class)
public class ResetGestureTest {
    /**
     * The rule is seeded with SettingsApp.SEED, whose account list contains USER, which is what
     * lets the second name typed in forgot be accepted.
     */
    @Rule
    public final TestHost host = new TestHost(SettingsApp.SEED);
    private Context app;

    @Before
    public void setUp() throws Exception {
        // start must run before anything else is stored, because it makes AsyncTasks run inline
        // and saves the token and the bound account.
        SettingsApp.start();
        app = RuntimeEnvironment.getApplication();
        // A stored key plus an enabled start-up lock makes ActivityMain launch the lock screen and
        // makes the settings row ask for the current pattern; forgot's last asserts check both are
        // undone.
        GestureSettings.setGestureKey(app, PasswordEncoder.encode("1478"));
        GestureSettings.setGestureLockStartup(app, true);
    }

    /** From the pattern page's "forgot" link to the reset dialog's button; find gives the top page. */
    private void forgot(Activity activity, Callable<Fragment> find) throws Exception {
        activity.findViewById(R.id.forget_gesture_textview).performClick();
        // The positive button of the verify-account dialog is what moves on to
        // ResetGestureFragment.
        SettingsApp.pressDialog(activity, "VerifyAccount", R.id.positiveButton);
        final Fragment reset = find.call();
        assertTrue(reset instanceof ResetGestureFragment);
        EditText name = (EditText) reset.getView().findViewById(R.id.inputAnyAccounEditText);
        // A name not in the seeded list is rejected with the not-bound toast and the page stays,
        // so the real name can be typed into the same field.
        name.setText("nobody1");
        reset.getView().findViewById(R.id.sureBtn).performClick();
        assertEquals(activity.getString(R.string.input_account_not_bind), ShadowToast.getTextOfLatestToast());
        name.setText(SettingsApp.USER);
        reset.getView().findViewById(R.id.sureBtn).performClick();
        // Idling lets the page change settle before find looks up the next page.
        idle();
        Fragment reset2 = find.call();
        assertTrue(reset2 instanceof ResetGestureByVerifyCodeFragment);
        // host.sms runs the click and returns the code sent for USER, so the test types back
        // exactly what was sent.
        String code = host.sms(SettingsApp.USER, () -> reset2.getView().findViewById(R.id.sendVerifyCodeBtn).performClick());
        ((EditText) reset2.getView().findViewById(R.id.verifyCodeEditText)).setText(code);
        reset2.getView().findViewById(R.id.submitBtn).performClick();
        FragmentManager fm = activity.getFragmentManager();
        // The confirmation dialog shows only after the submit's work completes, so the helper
        // waits for its tag instead of idling once.
        await(() -> fm.findFragmentByTag("ResetGesture") != null);
        SettingsApp.pressDialog(activity, "ResetGesture", R.id.only_one_btn_positive_btn);
        assertFalse(GestureSettings.isGestureLockStartup(app));
        assertEquals("", GestureSettings.getGestureKey(app));
    }

    @Test
    public void fromTheLockScreenTheAppRelaunches() throws Exception {
        // Because setUp enabled the start-up lock, setting up ActivityMain starts the lock
        // activity for a result, which the shadow records.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        ActivityMain main = controller.get();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Building the lock activity from the recorded intent gives it the same extras
        // ActivityMain sent.
        ActivityGestureVerify lock = Robolectric.buildActivity(ActivityGestureVerify.class, started.intent).setup().get();
        idle();
        forgot(lock, () -> lock.getFragmentManager().findFragmentById(R.id.sys_content));
        // On the lock screen a finished reset ends the activity with RESULT_RESET instead of
        // moving to another page.
        assertTrue(lock.isFinishing());
        assertEquals(ActivityGestureVerify.RESULT_RESET, shadowOf(lock).getResultCode());

        // The result is delivered between pause and resume, as it would arrive while the caller is
        // behind the lock screen; on RESULT_RESET ActivityMain finishes and starts a new
        // ActivityMain.
        controller.pause();
        shadowOf(main).receiveResult(started.intent, shadowOf(lock).getResultCode(), null);
        controller.resume();
        assertTrue(main.isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fromSettingsItReturnsToSettings() throws Exception {
        // From settings the path is the settings tab, then the start-up lock row, then the
        // change-lock row, which first asks for the current pattern.
        ActivityMain main = SettingsApp.main();
        SettingsApp.click(main, R.id.setting_btn);
        SettingsApp.click(main, R.id.startUpLockLayoutItem);
        BaseSystemFragment verify = SettingsApp.click(main, R.id.updateStartLockLayoutItem);
        assertTrue(verify instanceof GestureVerifyFragment);
        // Here the pages live in ActivityMain's own page stack, so getCurrentPage is the finder,
        // and after the reset the stack is back on SettingFragment.
        forgot(main, main::getCurrentPage);
        assertTrue(main.getCurrentPage() instanceof SettingFragment);
    }
}
