/*
 * Sets up the account-management screens for tests: users are bound through host.bind on a plain
 * seed activity, then ActivityMain opens on the account tab once its rows have loaded. lock and
 * status call NetController directly with a TestHost.Result as the callback and block until it
 * answers. stored reads rows from the database through the seed activity. bind must come before
 * lock, status or stored, since they all use seed, and open must come before the page and view
 * helpers, which read main.
 */
package com.tortatix.arc.securitytoken.ui.account;

import static com.tortatix.arc.securitytoken.TestHost.await;
import static com.tortatix.arc.securitytoken.TestHost.idle;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.TestHost.Result;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.FrozenStatus;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.NetController.CancelType;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.view.SlipSwitch;

import org.robolectric.Robolectric;

import stubs.server.StandInServer;

/**
 * The account screens' part of the setup (TestHost does the rest): accounts bound as the bind reply
 * leaves them (token saved, rows in AccountDao), ActivityMain on the account tab.
 */
final class Screens {
    final TestHost host;
    /**
     * Null until open() runs.
     */
    ActivityMain main;
    /** a plain activity for requests made outside the screens */
    Activity seed;

    Screens(TestHost host) {
        this.host = host;
    }

    /** A fresh stand-in at the same address, after {@code server.stop()}. */
    void restart() throws Exception {
        // Uses the port taken from the old URL, through its last colon, so the app's stored
        // address still reaches the new server.
        host.server = new StandInServer().start(Integer.parseInt(host.server.url().replaceAll(".*:", "")));
    }

    /** Binds the users to one serial number through the stand-in, as the bind replies leave it. */
    void bind(String... users) throws Exception {
        // Each call makes a new seed activity, which is what later lock, status and stored calls
        // use.
        seed = Robolectric.buildActivity(Activity.class).setup().get();
        host.bind(seed, users);
    }

    /** Locks user on the stand-in, as the manage page's switch does. */
    void lock(String user) throws Exception {
        // The user must already be stored; a null row here would fail on getUserId.
        Account a = stored(user);
        Result<Object> locked = new Result<>();
        // Passes the stored user id and displayed phone number, and the answer lands in locked.
        NetController.getInstance(seed).lockAccount(seed, CancelType.CANCEL_REQUEST_AND_LOADING, user, a.getUserId(),
                a.getDisplayPhoneNumber(), locked, null);
        await(locked);
        // A non-null success means the server answered the lock without a failure.
        assertTrue(locked.success != null);
    }

    /** Asks the stand-in for user's lock state, as the manage page does. */
    FrozenStatus status(String user) throws Exception {
        Result<FrozenStatus> status = new Result<>();
        NetController.getInstance(seed).updateAccountLockStatus(seed, CancelType.CANCEL_LOADING, user, status, null);
        await(status);
        // Unwraps the FrozenStatus from the success reply; a failure reply would leave success
        // null here.
        return status.success.getData();
    }

    /** The stored row of user. */
    Account stored(String user) {
        // The DAO is released in finally, so it is freed both on a match and when the loop finds
        // none.
        AccountDao dao = new AccountDao(seed);
        try {
            for (Account a : dao.queryAll()) {
                // Returns the first row whose name matches, or null when none does.
                if (a.getUserName().equals(user)) {
                    return a;
                }
            }
            return null;
        } finally {
            dao.release();
        }
    }

    /** Starts the app and opens the account tab. */
    ActivityMain open() throws Exception {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        main.findViewById(R.id.account_btn).performClick();
        // Stops the token clock once the tab is open, before waiting on its rows.
        TestHost.stopTokenClock();
        // More than one row means at least one account row has loaded beyond the add row; rows()
        // is null until the page has a view.
        await(() -> rows() != null && rows().getAdapter() != null && rows().getAdapter().getCount() > 1);
        return main;
    }

    ListView rows() {
        View view = page().getView();
        return view == null ? null : (ListView) view.findViewById(R.id.bindAccountListView);
    }

    /** The shown row of the account at position. */
    View row(int position) {
        // The child index matches the position only while the list has not scrolled.
        return rows().getChildAt(position);
    }

    BaseSystemFragment page() {
        return main.getCurrentPage();
    }

    <T extends BaseSystemFragment> T page(Class<T> type) throws Exception {
        await(() -> type.isInstance(page()) && page().getView() != null);
        return type.cast(page());
    }

    View find(int id) {
        return page().getView().findViewById(id);
    }

    /** Clicks button id of the dialog fragment shown under tag. */
    void dialog(String tag, int id) throws Exception {
        // The dialog fragment is added asynchronously, so the test waits for its tag before
        // clicking inside its Dialog.
        await(() -> main.getFragmentManager().findFragmentByTag(tag) != null);
        android.app.DialogFragment d = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
        d.getDialog().findViewById(id).performClick();
        idle();
    }

    void click(int id) {
        // Unlike BindScreens.click, this does not check that the view is enabled first.
        find(id).performClick();
        idle();
    }

    /** Slides the switch to on or off with the finger, as the user would. */
    void slide(int id, boolean on) {
        SlipSwitch s = (SlipSwitch) find(id);
        // The finger goes down at (1,1) and lifts near the right edge to turn the switch on, or at
        // x = 1 to turn it off; a width of 100 lifts at 99.
        float x = on ? s.getMeasuredWidth() - 1 : 1;
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        idle();
    }

    void type(int id, String text) {
        ((EditText) find(id)).setText(text);
        idle();
    }
}
