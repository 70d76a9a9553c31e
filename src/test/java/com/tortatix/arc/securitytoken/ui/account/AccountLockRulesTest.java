/*
 * Checks the Account lock rules on the server clock kept by TokenStorage, with start times in
 * milliseconds and durations in seconds, and checks how RequestDismissListener.toResultCode maps
 * each CancelType.
 */
package com.tortatix.arc.securitytoken.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.net.NetController.CancelType;
import com.tortatix.arc.securitytoken.net.NetController.RequestDismissListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the lock pages rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountLockRulesTest {

    @Test
    public void lockedInsideTheWindowExpiredFromItsEndOnTheServerClock() {
        Context context = RuntimeEnvironment.getApplication();
        // the window is read on the server's clock: an hour ahead of the local one here
        TokenStorage.saveTimeOffset(context, System.currentTimeMillis() + 3600000);
        // Now on the server's clock, the one the lock window is measured against.
        long now = TokenStorage.getElapsedTime(context);
        Account account = new Account();

        // An account that is not locked is neither locked nor expired, whatever the start time.
        account.setLockState(false, now, 600);
        assertFalse(account.isLocked(context));
        assertFalse(account.isLockExpired(context));

        // Started 599,000 ms ago in a 600 s window, so 1 s is left: locked, not expired.
        account.setLockState(true, now - 599000, 600);
        assertTrue(account.isLocked(context));
        assertFalse(account.isLockExpired(context));

        // started "now" on the local clock: an hour back on the server's, past a 10-minute window
        account.setLockState(true, System.currentTimeMillis(), 600);
        assertFalse(account.isLocked(context));
        assertTrue(account.isLockExpired(context));

        // Exactly 600,000 ms ago, the window's end equals now and already counts as expired.
        account.setLockState(true, now - 600000, 600);
        assertFalse(account.isLocked(context));
        assertTrue(account.isLockExpired(context));
    }

    @Test
    public void dismissResultCodesFollowTheCancelType() {
        assertEquals(RequestDismissListener.RESULT_CANCEL_REQUEST_AND_LOADING,
                RequestDismissListener.toResultCode(CancelType.CANCEL_REQUEST_AND_LOADING));
        assertEquals(3, RequestDismissListener.RESULT_CANCEL_REQUEST_AND_LOADING);
        assertEquals(RequestDismissListener.RESULT_CANCEL_LOADING, RequestDismissListener.toResultCode(CancelType.CANCEL_LOADING));
        // A null type maps to RESULT_NONE.
        assertEquals(RequestDismissListener.RESULT_NONE, RequestDismissListener.toResultCode(null));
    }
}
