/*
 * Drives the account screens through Screens as a user would: bind, lock and unlock, local
 * nicknames, unbinding, swipe menus and reverification, all against the TestHost server. The test
 * reads pages and views through app, stored state through app.seed and server state through
 * app.status. Blocks synchronized on host.server hold back the server's answers so that Back or
 * finish comes first.
 */
package com.tortatix.arc.securitytoken.ui.account;

import static com.tortatix.arc.securitytoken.TestHost.await;
import static com.tortatix.arc.securitytoken.TestHost.idle;
import static com.tortatix.arc.securitytoken.TestHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.ui.token.TempTokenFragment;
import com.tortatix.arc.securitytoken.util.AccountValidator;
import com.tortatix.arc.securitytoken.util.GestureSettings;
import com.tortatix.arc.securitytoken.util.TouchableSpan;
import com.tortatix.arc.securitytoken.view.SlipSwitch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The account jobs, run from the account list against the stand-in server as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    @Rule
    public final TestHost host = new TestHost();
    /**
     * app.main is the activity whose pages and strings are checked, and app.seed the Context that
     * stored accounts and TokenStorage are read with.
     */
    private final Screens app = new Screens(host);

    /** The row's button opens the manage page; waits for its lock-status request. */
    private SlipSwitch manage(int position) throws Exception {
        // The click's fragment change needs the idle before the manage page can be found.
        app.row(position).findViewById(R.id.bindAccountMenuBtn).performClick();
        idle();
        app.page(AccountManageFragment.class);
        settle();
        return (SlipSwitch) app.find(R.id.accountLockSlipSwitch);
    }

    private String text(int id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void lockStatusComesFromTheServerAndRefreshRetries() throws Exception {
        app.bind("alice");
        app.lock("alice");
        // The clock is set an hour off so that 587 can show the manage page's request saved the
        // server's time.
        TokenStorage.saveTimeOffset(app.seed, System.currentTimeMillis() - 3600000);
        app.open();
        // On because the server reports alice locked.
        assertTrue(manage(0).isSwitchOn());
        // the server's time was saved: the clock is right again
        assertTrue(Math.abs(TokenStorage.getElapsedTime(app.seed) - System.currentTimeMillis()) < 60000);
        // The stored account is updated off the main thread, hence the wait.
        await(() -> app.stored("alice").isLocked(app.seed));

        // With the server stopped, the refresh fails and the tip shows the network-error text.
        host.server.stop();
        app.click(R.id.refreshLockStatusBtn);
        settle();
        assertEquals(View.VISIBLE, app.find(R.id.inValidLockStatusTipsArea).getVisibility());
        assertEquals(app.main.getString(R.string.accountLockStatusInValidByNetError), text(R.id.accountLockStatusInValidTips));

        // After the restart the retry hides the tip, and the server now reports alice unlocked.
        app.restart();
        app.click(R.id.refreshLockStatusBtn);
        settle();
        assertEquals(View.GONE, app.find(R.id.inValidLockStatusTipsArea).getVisibility());
        assertFalse(((SlipSwitch) app.find(R.id.accountLockSlipSwitch)).isSwitchOn());
    }

    @Test
    public void switchingTheLockOnLocksForAWeek() throws Exception {
        app.bind("alice");
        app.open();
        assertFalse(manage(0).isSwitchOn());
        app.slide(R.id.accountLockSlipSwitch, true);
        app.dialog("accountLockSuccessTip", R.id.only_one_btn_positive_btn);
        assertTrue(((SlipSwitch) app.find(R.id.accountLockSlipSwitch)).isSwitchOn());
        await(() -> app.stored("alice").isLocked(app.seed));
        // 604800 s = 7 × 86400, one week. The server also shows the account frozen.
        assertEquals(604800, app.stored("alice").getLockDurationInSeconds());
        assertTrue(app.status("alice").isFrozen());
    }

    @Test
    public void backDuringTheLockRequestCancelsItWithItsTip() throws Exception {
        app.bind("alice");
        app.open();
        manage(0);
        // the stand-in answers one request at a time: held here, it cannot answer before Back
        synchronized (host.server) {
            app.slide(R.id.accountLockSlipSwitch, true);
            assertTrue(ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
            // Lets the cancel reach the page while the server's answer is still held.
            idle();
        }
        assertEquals(View.VISIBLE, app.find(R.id.inValidLockStatusTipsArea).getVisibility());
        assertEquals(app.main.getString(R.string.accountLockStatusInvalidByCancelRequest), text(R.id.accountLockStatusInValidTips));
        SlipSwitch lock = (SlipSwitch) app.find(R.id.accountLockSlipSwitch);
        assertFalse(lock.isSwitchOn());
        // the switch listens again: a second try locks
        app.slide(R.id.accountLockSlipSwitch, true);
        app.dialog("accountLockSuccessTip", R.id.only_one_btn_positive_btn);
        assertTrue(lock.isSwitchOn());
    }

    /** alice bound and locked on the server; her switch slid off opens the lock page. */
    private AccountLockFragment lockPage() throws Exception {
        app.bind("alice");
        app.lock("alice");
        app.open();
        manage(0);
        app.slide(R.id.accountLockSlipSwitch, false);
        AccountLockFragment lock = app.page(AccountLockFragment.class);
        return lock;
    }

    @Test
    public void unlockBySmsCodeClearsTheLockHereAndOnTheServer() throws Exception {
        AccountLockFragment lock = lockPage();
        // Seconds are dropped, so any remaining time between 7 days minus 60 s and 7 days reads as
        // 6 days, 23 hours and 59 minutes. That keeps the text stable for the few seconds since
        // locking.
        assertEquals(lock.formatCountDown(TimeUnit.DAYS.toSeconds(7) - 60), text(R.id.accountLockCountDownTimeTextView));

        app.click(R.id.unLockAccountButton);
        app.page(AccountUnlockVerifyFragment.class);
        // host.sms runs the click and returns the code the server sent to alice.
        String code = host.sms("alice", () -> app.click(R.id.sendVerifyCodeBtn));
        app.type(R.id.verifyCodeEditText, code);
        app.click(R.id.submitBtn);
        app.dialog("unLockAccountSuccessDialog", R.id.only_one_btn_positive_btn);
        app.page(AccountManageFragment.class);
        settle();
        assertFalse(((SlipSwitch) app.find(R.id.accountLockSlipSwitch)).isSwitchOn());
        // The local lock clears asynchronously; the server no longer shows the account frozen.
        await(() -> !app.stored("alice").isLocked(app.seed));
        assertFalse(app.status("alice").isFrozen());
    }

    @Test
    public void aLockWhoseTimeRunsOutClearsItself() throws Exception {
        AccountLockFragment lock = lockPage();
        // days, hours and minutes; leftover seconds dropped, below zero shown as zero
        String format = app.main.getString(R.string.countDownTime_format);
        // 90061 = 86400 + 3600 + 60 + 1, so 1 day, 1 hour and 1 minute with the last second
        // dropped; 59 s gives zero minutes.
        assertEquals(String.format(format, 1, 1, 1), lock.formatCountDown(90061));
        assertEquals(String.format(format, 0, 23, 59), lock.formatCountDown(86399));
        assertEquals(String.format(format, 0, 0, 0), lock.formatCountDown(59));
        assertEquals(String.format(format, 0, 0, 0), lock.formatCountDown(-61));

        // Moving the main looper's clock on by seven days ends the week-long lock. The page then
        // shows the auto-unlock toast and a zero countdown and disables the unlock button, and the
        // stored lock is cleared with start time 0.
        ShadowLooper.idleMainLooper(7, TimeUnit.DAYS);
        assertEquals(app.main.getString(R.string.accountAutoUnLockByTimeTips), toast());
        assertEquals(lock.formatCountDown(0), text(R.id.accountLockCountDownTimeTextView));
        assertFalse(app.find(R.id.unLockAccountButton).isEnabled());
        await(() -> !app.stored("alice").isLocked(app.seed) && app.stored("alice").getLockStartTime() == 0);
    }

    @Test
    public void localNickIsSavedShownAndNotShared() throws Exception {
        // Two accounts so the same nick can be tried on the second.
        app.bind("alice", "bob");
        app.open();
        manage(0);
        app.click(R.id.modifyLocalNickLayout);
        app.page(ModifyLocalNickFragment.class);
        app.type(R.id.localNickEditText, "home");
        app.click(R.id.sureBtn);
        app.page(AccountManageFragment.class);
        assertTrue(text(R.id.accountManageEditLocalLeftTextView).contains("(home)"));
        app.main.onBackPressed();
        app.page(BindAccountFragment.class);
        // The list row refreshes asynchronously and shows the nick in brackets.
        await(() -> ((TextView) app.row(0).findViewById(R.id.bindAccountLeftTextView)).getText().toString().endsWith("(home)"));

        manage(1);
        app.click(R.id.modifyLocalNickLayout);
        app.page(ModifyLocalNickFragment.class);
        app.type(R.id.localNickEditText, "home");
        app.click(R.id.sureBtn);
        // A nick already used by alice is refused with a toast; the page stays and bob's nick
        // stays null.
        await(() -> app.main.getString(R.string.localNickCantRepeatTips).equals(toast()));
        assertTrue(app.page() instanceof ModifyLocalNickFragment);
        assertEquals(null, app.stored("bob").getLocalNickName());
    }

    @Test
    public void leavingTheNickPageWhileItSavesStillSavesTheNick() throws Exception {
        app.bind("alice");
        app.open();
        manage(0);
        app.click(R.id.modifyLocalNickLayout);
        app.page(ModifyLocalNickFragment.class);
        app.type(R.id.localNickEditText, "home");
        app.find(R.id.sureBtn).performClick();
        // the user leaves before the save answers
        app.main.onBackPressed();
        // Applies the back navigation at once, so the toast is awaited with the manage page
        // already on top.
        app.main.getFragmentManager().executePendingTransactions();
        await(() -> app.main.getString(R.string.inputLocalNickSuccessTips).equals(toast()));
        assertEquals("home", app.stored("alice").getLocalNickName());
        assertTrue(app.page() instanceof AccountManageFragment);
    }

    /** alice and bob bound behind a gesture key; alice's unbind page opened from her manage page. */
    private void openAliceUnbindBesideBob() throws Exception {
        app.bind("alice", "bob");
        // Set so the tests can check the key survives an unbind that leaves an account and is
        // cleared by the last one.
        GestureSettings.setGestureKey(app.seed, "key");
        app.open();
        manage(0);
        app.click(R.id.unbindAccountLayout);
    }

    @Test
    public void anUnbindAnsweredWhileTheAppClosesKeepsTheTokenOfTheOthers() throws Exception {
        openAliceUnbindBesideBob();
        app.page(UnbindAccountFragment.class);
        String code = host.sms("alice", () -> app.click(R.id.sendVerifyCodeBtn));
        app.type(R.id.verifyCodeEditText, code);
        app.click(R.id.submitBtn);
        // held here, the stand-in answers only once the app is closing
        synchronized (host.server) {
            app.dialog("UnBindAccount", R.id.positiveButton);
            app.main.finish();
        }
        await(() -> app.main.getString(R.string.unbindSuccessTips).equals(toast()));
        assertEquals(null, app.stored("alice"));
        // Bob is still bound, so the token and the gesture key stay even though the app was
        // closing when the answer came.
        assertTrue(TokenStorage.hasToken(app.seed));
        assertEquals("key", GestureSettings.getGestureKey(app.seed));
    }

    /** On the unbind page: gets a code, confirms the warning, unbinds. */
    private void unbind(String user) throws Exception {
        app.page(UnbindAccountFragment.class);
        app.click(R.id.submitBtn);
        // Submitting with no code gives the empty-code tip.
        assertEquals(app.main.getString(R.string.verifyCodeEmptyTips), toast());
        String code = host.sms(user, () -> app.click(R.id.sendVerifyCodeBtn));
        app.type(R.id.verifyCodeEditText, code);
        app.click(R.id.submitBtn);
        app.dialog("UnBindAccount", R.id.positiveButton);
        await(() -> app.main.getString(R.string.unbindSuccessTips).equals(toast()));
    }

    /** Drags the row at position to the left by distance with the finger; lets the rows settle. */
    private void dragLeft(int position, int distance) {
        ListView list = app.rows();
        View row = list.getChildAt(position);
        // Starts 10 px in from the list's right edge, halfway down the row.
        float x = list.getWidth() - 10;
        float y = row.getTop() + row.getHeight() / 2f;
        // Down, halfway, the full distance, then up at the same x, 20 ms apart.
        float[] xs = {x, x - distance / 2f, x - distance, x - distance};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], y, 0));
        }
        // Two seconds let the rows' scroll settle. Nothing is drawn here, so computeScroll is
        // called on each row to apply its scroll position.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).computeScroll();
        }
    }

    @Test
    public void aDraggedRowOpensItsUnbindMenuAndClosesTheOpenOne() throws Exception {
        app.bind("alice", "bob");
        app.open();
        // A positive width shows layout has run, so drags can be measured against it.
        int menuWidth = app.row(0).findViewById(R.id.menu_parent).getWidth();
        assertTrue(menuWidth > 0);

        // A drag of twice the menu width opens the row exactly as far as the menu, not past it.
        dragLeft(0, menuWidth * 2);
        assertEquals(menuWidth, app.row(0).getScrollX());
        dragLeft(1, menuWidth * 2);
        // Opening row 1 closes row 0.
        assertEquals(0, app.row(0).getScrollX());
        assertEquals(menuWidth, app.row(1).getScrollX());
        // a short drag snaps back closed, and still closes the open row
        dragLeft(0, menuWidth / 2);
        assertEquals(0, app.row(0).getScrollX());
        assertEquals(0, app.row(1).getScrollX());
    }

    @Test
    public void unbindReturnsToTheListAndTheLastOneClearsTheToken() throws Exception {
        openAliceUnbindBesideBob();
        unbind("alice");
        app.page(BindAccountFragment.class);
        // The list reloads asynchronously after the unbind, and the token stays while bob is
        // bound.
        await(() -> app.rows().getAdapter().getCount() == 2);
        assertTrue(TokenStorage.hasToken(app.seed));

        ((ViewGroup) app.row(0).findViewById(R.id.menu_parent)).getChildAt(0).performClick();
        unbind("bob");
        // The last unbind clears the token, empties the gesture key and leads to
        // TempTokenFragment.
        assertFalse(TokenStorage.hasToken(app.seed));
        assertEquals("", GestureSettings.getGestureKey(app.seed));
        app.page(TempTokenFragment.class);
    }

    @Test
    public void reverifyWithPasswordAndCaptchaUpdatesThePhone() throws Exception {
        app.bind("alice");
        Account alice = app.stored("alice");
        // A different number is stored locally so that 837 can show reverification wrote the
        // server's number over it.
        alice.setPhoneNumber("13900000000");
        AccountDao dao = new AccountDao(app.seed);
        dao.update(alice);
        dao.release();
        app.open();
        manage(0);
        app.click(R.id.unbindAccountLayout);
        app.page(UnbindAccountFragment.class);
        Spanned tips = (Spanned) ((TextView) app.find(R.id.unbindTipsTextView)).getText();
        // The span is clicked directly, as a tap on the tip's link would, to reach
        // VerifyAccountFragment.
        tips.getSpans(0, tips.length(), TouchableSpan.class)[0].onClick(app.find(R.id.unbindTipsTextView));
        idle();
        app.page(VerifyAccountFragment.class);
        settle();
        app.type(R.id.passwordEditText, "alice123");
        app.click(R.id.submitBtn);
        // TestHost.captcha completes the captcha step that appears after the password is
        // submitted.
        TestHost.captcha(app.main);
        app.page(UnbindAccountFragment.class);
        assertEquals(AccountValidator.stripCountryCode("13800138001"), app.stored("alice").getDisplayPhoneNumber());
    }
}
