/*
 * Shared setup for the settings tests. start forces AsyncTasks to run inline and stores a token
 * and the account USER, as a completed binding leaves them. main builds ActivityMain and then
 * stops the token clock. click and pressDialog press a view and idle the looper, and draw turns
 * pattern point numbers into touch events on the gesture pad. start must precede main, because the
 * activity reads the stored token and account when it is created. SEED is passed to TestHost and
 * names the same USER, so both sides agree on the bound account.
 */
package com.tortatix.arc.securitytoken.ui.setting;

import static com.tortatix.arc.securitytoken.TestHost.idle;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.SNInfo;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The settings tests' part of the setup: a stored token and bound account, the pad (TestHost does the rest). */
final class SettingsApp {
    /** bound; ResetGestureFragment takes 6+ characters */
    static final String USER = "alice01";
    /** the stand-in's accounts */
    static final String SEED = "account|" + USER + "|20001|alice123|13800138011\n";

    /** AsyncTasks run in place; a token and the bound account, stored as binding leaves them. */
    static void start() {
        // With Runnable::run as executor, every AsyncTask's background work runs on the calling
        // thread at execute time, so it has finished by the time the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The token is saved with the current time as its time field.
        TokenStorage.save(app, new SNInfo("1234567890", System.currentTimeMillis(),
                "00112233445566778899aabbccddeeff", "ffeeddccbbaa99887766554433221100"));
        // A plain Gson reads all fields by name; the unquoted USER value is accepted because
        // Gson's fromJson reads leniently.
        new AccountDao(app).add(new Gson().fromJson("{username:" + USER
                + ",userid:'20001',mobile:'13800138011'}", Account.class));
    }

    static ActivityMain main() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        // The clock is stopped only after the first idle, so the first page has been shown before
        // it stops.
        TestHost.stopTokenClock();
        return main;
    }

    /** Clicks the view and idles; returns the page then on top. */
    static BaseSystemFragment click(ActivityMain main, int id) {
        main.findViewById(id).performClick();
        idle();
        return main.getCurrentPage();
    }

    /** Presses a button of the dialog shown under the tag. */
    static void pressDialog(Activity activity, String tag, int button) {
        idle();
        // If no DialogFragment is shown under the tag, this fails with a null pointer; the idle
        // before it lets a pending show commit.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        dialog.getView().findViewById(button).performClick();
        idle();
    }

    /** Draws through the centres of the given points (1..9) of the page's container, then lifts the finger. */
    static void draw(View page, int... points) {
        ViewGroup container = (ViewGroup) page.findViewById(R.id.gesture_container);
        // The pad is the container's last child, the view drawn on top of the points.
        View pad = container.getChildAt(container.getChildCount() - 1);
        // Points 1 to 9 form a 3×3 grid of equal blocks; with a 300-pixel container each block is
        // 100, so point 5 (p=4) is touched at (150,150) and point 9 at (250,250).
        float block = container.getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        // Sends points.length + 1 events: a down at the first point, moves through the rest, and
        // an up at the last point, which Math.min repeats; for 1,4,7 that gives down(1), move(4),
        // move(7), up(7).
        for (int i = 0; i <= points.length; i++) {
            int p = points[Math.min(i, points.length - 1)] - 1;
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share down time t and are spaced 10 ms apart.
            MotionEvent event = MotionEvent.obtain(t, t + i * 10, action,
                    (p % 3 + 0.5f) * block, (p / 3 + 0.5f) * block, 0);
            pad.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }
}
