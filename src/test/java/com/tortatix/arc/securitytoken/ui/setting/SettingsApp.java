package com.tortatix.arc.securitytoken.ui.setting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.SNInfo;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.SecurityTokenApi;
import com.tortatix.arc.securitytoken.ui.gesture.GestureLockManager;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;

import com.nineoldandroids.animation.ValueAnimator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.StandInServer;

/** Shared setup of these tests: the stand-in server, a stored token and bound account, the pad. */
final class SettingsApp {
    /** bound; ResetGestureFragment takes 6+ characters */
    static final String USER = "alice01";
    private static StandInServer server;

    /** Points the app at the stand-in (singletons built afresh) and forgets the lock screen. */
    static void start() throws Exception {
        OpenHelperManager.setHelper(null);
        GestureLockManager.release();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (server == null) {
            File seed = File.createTempFile("seed", ".txt");
            Files.write(seed.toPath(), ("account|" + USER + "|20001|alice123|13800138011\n").getBytes("UTF-8"));
            server = new StandInServer(seed).start(0);
        }
        smsCodes().clear();
        System.setProperty("securitytoken.server", server.url());
        resetSingletons();
    }

    /** Leaves the app as other tests expect it: not pointed at the stand-in, no lock screen up. */
    static void stop() throws Exception {
        System.clearProperty("securitytoken.server");
        resetSingletons();
        GestureLockManager.release();
        // the token page's animations, left in the animation library's per-thread lists, would
        // hold up later tests' animations
        for (Field field : ValueAnimator.class.getDeclaredFields()) {
            if (field.getType() == ThreadLocal.class) {
                field.setAccessible(true);
                ((ThreadLocal<?>) field.get(null)).remove();
            }
        }
    }

    private static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{SecurityTokenApi.class, NetController.class}) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A token and the bound account, stored as binding leaves them. */
    static void seedToken() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        TokenStorage.save(app, new SNInfo("1234567890", System.currentTimeMillis(),
                "00112233445566778899aabbccddeeff", "ffeeddccbbaa99887766554433221100"));
        new AccountDao(app).add(new Gson().fromJson("{username:" + USER
                + ",userid:'20001',mobile:'13800138011'}", Account.class));
    }

    /** The SMS code the stand-in last sent to the user (null: none since start). */
    static String smsCode() throws Exception {
        return smsCodes().get(USER);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> smsCodes() throws Exception {
        Field field = StandInServer.class.getDeclaredField("smsCodes");
        field.setAccessible(true);
        return (Map<String, String>) field.get(server);
    }

    static ActivityMain main() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        dialog.getView().findViewById(button).performClick();
        idle();
    }

    /** Draws through the centres of the given points (1..9) on the page's pad, then lifts the finger. */
    static void draw(View page, int... points) {
        ViewGroup container = (ViewGroup) page.findViewById(R.id.gesture_container);
        View pad = container.getChildAt(container.getChildCount() - 1);
        float block = pad.getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= points.length; i++) {
            int p = points[Math.min(i, points.length - 1)] - 1;
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 10, action,
                    (p % 3 + 0.5f) * block, (p / 3 + 0.5f) * block, 0);
            pad.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** Runs the main looper until the condition holds (answers arrive on other threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.call());
    }
}
