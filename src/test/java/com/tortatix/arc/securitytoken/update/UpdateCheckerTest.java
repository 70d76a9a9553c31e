/*
 * Tests UpdateChecker's decisions by intercepting the service intent that UpgradeManager starts.
 * start triggers a check and takes the ResultClient from the intent whose action is ACTION_CHECK.
 * answer builds an Upgrade and dispatches it as RESULT_UPGRADE_INFO, and check chains the two. The
 * returned dialog is whatever sits under "updateDialog" once the looper drains, so null means
 * nothing was shown. The listener appends to calls, so tests can read which of onExit and onFinish
 * ran, and in what order.
 */
package com.tortatix.arc.securitytoken.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/**
 * The checker against UpgradeManager's decisions: the update the service would report is handed
 * to the receiver that UpgradeManager put into its service intent. The app's version is 11.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateCheckerTest {
    private Application app;
    private FragmentActivity activity;
    private UpdateChecker checker;
    /**
     * Each callback appends a word and a space, so "exit finish " means onExit ran and then
     * onFinish.
     */
    private final StringBuilder calls = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // UpgradeManager keeps its "checking" flag in a static; ToastManager keeps the first context
        TestHost.reset();
        // A plain FragmentActivity provides the support fragment manager that the checker shows
        // its dialog in.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        checker = new UpdateChecker(activity, new UpdateChecker.UpdateListener() {
            @Override
            public void onExit() {
                calls.append("exit ");
            }

            @Override
            public void onFinish() {
                calls.append("finish ");
            }
        });
    }

    /** Runs a check and answers it with this update; returns the dialog shown, or null. */
    private UpdateDialog check(boolean force, int newVersion, int minVersion, String badVersion) {
        return answer(start(force), newVersion, minVersion, badVersion);
    }

    /** Starts a check; returns the receiver UpgradeManager handed to its service. */
    private ResultClient start(boolean force) {
        FragmentManager fm = activity.getSupportFragmentManager();
        UpdateDialog old = (UpdateDialog) fm.findFragmentByTag("updateDialog");
        // A dialog left from an earlier check is dismissed first, so the lookup after the next
        // answer can only find a new one.
        if (old != null) {
            old.dismissAllowingStateLoss();
            ShadowLooper.idleMainLooper();
        }
        checker.checkUpdate(force);
        Intent intent;
        // Intents are discarded until the check action appears; if none does,
        // getNextStartedService yields null and this throws.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent.getIntExtra(UpgradeManager.KEY_ACTION, 0) != UpgradeManager.ACTION_CHECK);
        return intent.getParcelableExtra(UpgradeManager.KEY_RECEIVER);
    }

    private UpdateDialog answer(ResultClient receiver, int newVersion, int minVersion, String badVersion) {
        Upgrade upgrade = new Upgrade();
        upgrade.setNewVersionCode(newVersion);
        upgrade.setNewVersionName("2.5.0");
        upgrade.setMinVersionCode(minVersion);
        upgrade.setBadVersion(badVersion);
        upgrade.setDescription("<p>new</p>");
        Bundle data = new Bundle();
        data.putParcelable(UpgradeManager.KEY_UPGRADE, upgrade);
        // The receiver gets the result as if from the service, and idling then runs whatever the
        // checker posts to show or skip the dialog.
        receiver.dispatchResult(UpgradeManager.RESULT_UPGRADE_INFO, data);
        ShadowLooper.idleMainLooper();
        return (UpdateDialog) activity.getSupportFragmentManager().findFragmentByTag("updateDialog");
    }

    @Test
    public void anOptionalUpdateIsOfferedOnceADayUnlessTheUserAsks() {
        // With the app at 11, a new version 12 and a minimum of 1 with no bad versions, the update
        // is optional: cancelable, not forced, and closing it calls neither callback.
        UpdateDialog dialog = check(false, 12, 1, "");
        assertTrue(dialog.isCancelable());
        assertFalse(checker.isForceUpdate());
        dialog.getView().findViewById(R.id.updateCloseBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", calls.toString());

        // A second automatic check shows nothing; with force true the same update is offered
        // again.
        assertNull(check(false, 12, 1, ""));
        assertTrue(check(true, 12, 1, "").isCancelable());
    }

    @Test
    public void belowTheMinimumOrABadVersionTheUpdateIsForcedAndCloseExits() {
        // A minimum of 12 is above the app's 11, so the update is forced and the dialog cannot be
        // cancelled.
        UpdateDialog dialog = check(false, 12, 12, "");
        assertFalse(dialog.isCancelable());
        assertTrue(checker.isForceUpdate());

        // Listing 11 among the bad versions forces the update even though 11 meets the minimum;
        // closing a forced dialog calls onExit and then onFinish.
        dialog = check(false, 12, 1, "9,11");
        assertFalse(dialog.isCancelable());
        dialog.getView().findViewById(R.id.updateCloseBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("exit finish ", calls.toString());
    }

    @Test
    public void nothingNewerIsToastedOnlyWhenTheUserAskedAndACancelledCheckShowsNothing() {
        // A new version equal to the app's own shows no dialog; the up-to-date toast appears only
        // for the check with force true.
        assertNull(check(false, 11, 1, ""));
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(check(true, 11, 1, ""));
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

        ResultClient receiver = start(true);
        // Cancelling before the answer arrives makes that answer show nothing, even a forced one,
        // and adds no toast to the one shown earlier.
        checker.cancel();
        assertNull(answer(receiver, 12, 12, ""));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aDownloadWithoutAnUpgradeListenerStillHandsOverItsApkOrError() {
        UpgradeManager manager = new UpgradeManager(app);
        final StringBuilder got = new StringBuilder();
        // This manager has no upgrade listener; the apk-path and error listeners alone must still
        // receive their results.
        manager.setApkPathListener(path -> got.append(path).append(' '));
        manager.setErrorListener(error -> got.append("error ").append(error));
        manager.downloadApk("http://127.0.0.1/securityToken.apk");
        // The first started service is the download's, and it carries the receiver.
        ResultClient receiver = shadowOf(app).getNextStartedService().getParcelableExtra(UpgradeManager.KEY_RECEIVER);
        Bundle apk = new Bundle();
        apk.putString(UpgradeManager.KEY_APK_PATH, "/files/securityToken.apk");
        receiver.dispatchResult(UpgradeManager.RESULT_APK_READY, apk);
        Bundle error = new Bundle();
        error.putInt(UpgradeManager.KEY_ERROR, UpgradeManager.ERROR_DOWNLOAD);
        receiver.dispatchResult(UpgradeManager.RESULT_ERROR, error);
        ShadowLooper.idleMainLooper();
        // Both results arrive in dispatch order, and the error is appended as ERROR_DOWNLOAD's int
        // value, which the expected string gives as 2.
        assertEquals("/files/securityToken.apk error 2", got.toString());
    }
}
