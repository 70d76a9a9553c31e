/*
 * Gives each test a StandInServer and the helpers that drive the app against it. before starts a
 * server and calls reset. after stops it, clears the property and resets again, so no test sees
 * another test's singletons, timer or animations. The static await loop carries the other helpers:
 * it alternates a short sleep with running the main looper until a condition holds or about ten
 * seconds pass, then asserts the condition. sms, bind and captcha build on it to act as the user
 * or the page, and Result records what a callback delivered.
 */
package com.tortatix.arc.securitytoken;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nineoldandroids.animation.ValueAnimator;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.SNInfo;
import com.tortatix.arc.securitytoken.core.TimerManager;
import com.tortatix.arc.securitytoken.core.TokenManager;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.NetController.CancelType;
import com.tortatix.arc.securitytoken.net.SecurityTokenApi;
import com.tortatix.arc.securitytoken.service.MessageService;
import com.tortatix.arc.securitytoken.ui.gesture.GestureLockManager;
import com.tortatix.arc.securitytoken.update.UpgradeManager;
import com.tortatix.arc.securitytoken.util.AppPreferences;
import com.tortatix.arc.securitytoken.util.DownloadGuard;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.captcha.core.webview.JavaScriptInterfaceHandler;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

/**
 * The tests' host ({@code @Rule}): before each test a fresh stand-in server, the app pointed at it
 * through the securitytoken.server property, and the statics that outlive a test in the sandbox
 * (singletons, the animation library's per-thread lists) as a fresh process has them; after it,
 * the server stopped and the statics reset again.
 */
public class TestHost extends ExternalResource {
    /**
     * Public so tests can read codes and state from the running server; replaced on each start.
     */
    public StandInServer server;
    /**
     * Null keeps the server's default seed; otherwise the text is written to a temporary file on
     * each start.
     */
    private final String seed;

    public TestHost() {
        this(null);
    }

    /** seed: the stand-in's seed lines, in place of stubs/standin-seed.txt */
    public TestHost(String seed) {
        this.seed = seed;
    }

    @Override
    protected void before() throws Exception {
        // Uses the same path as a test's own restart, so a fresh server and fresh statics always
        // come from start.
        start(0);
    }

    @Override
    protected void after() {
        server.stop();
        // Cleared so nothing left over from this test points later code at a stopped server.
        System.clearProperty("securitytoken.server");
        try {
            reset();
        } catch (Exception e) {
            // Reflection failures become an AssertionError because after() cannot throw checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    /** Stops the server and starts a fresh one at port (0: any free one), the app pointed at it. */
    public StandInServer start(int port) throws Exception {
        // A test may call start again to move or restart the server, and the old one is stopped
        // first.
        if (server != null) {
            server.stop();
        }
        File file = null;
        if (seed != null) {
            // The seed is written as UTF-8 to a new temporary file each call, and the server is
            // built from that file.
            file = File.createTempFile("seed", ".txt");
            Files.write(file.toPath(), seed.getBytes("UTF-8"));
        }
        server = (file == null ? new StandInServer() : new StandInServer(file)).start(port);
        // The property now holds the new URL, and reset nulls the singletons so they are built
        // again.
        System.setProperty("securitytoken.server", server.url());
        reset();
        return server;
    }

    /** The singletons (built afresh, reading the property again) and the animations left by a test. */
    public static void reset() throws Exception {
        // Clears ORMLite's shared helper, so the next database user gets a new one.
        OpenHelperManager.setHelper(null);
        GestureLockManager.release();
        // The countdown is cancelled before its field is nulled below, because a running timer
        // whose field was nulled would keep ticking on the main looper.
        Object timer = get(TimerManager.class, "timer");
        if (timer != null) {
            ((CountDownTimer) timer).cancel();
        }
        // Each class must have a static field named exactly instance, or getDeclaredField throws
        // and the test fails. With the field nulled, a getInstance like DownloadGuard's builds a
        // new object on the next call.
        for (Class<?> c : new Class<?>[]{SecurityTokenApi.class, NetController.class, TokenManager.class,
                TimerManager.class, ToastManager.class, DownloadGuard.class}) {
            set(c, "instance", null);
        }
        set(TimerManager.class, "timer", null);
        set(TokenStorage.class, "cachedInfo", null);
        set(UpgradeManager.class, "checking", false);
        // the token page's endless animation, left in the animation library's per-thread lists,
        // would hold up later tests' animations
        for (Field field : ValueAnimator.class.getDeclaredFields()) {
            // Fields are matched by type, not by name, and remove clears only the values of the
            // thread running this test.
            if (field.getType() == ThreadLocal.class) {
                field.setAccessible(true);
                ((ThreadLocal<?>) field.get(null)).remove();
            }
        }
    }

    /**
     * For jobs off the token tab: stops its clock (left set, so nothing restarts it) and its endless
     * animations, which would otherwise run tick by tick and frame by frame through long idles.
     */
    public static void stopTokenClock() {
        Object timer = get(TimerManager.class, "timer");
        if (timer != null) {
            ((CountDownTimer) timer).cancel();
        }
        ValueAnimator.clearAllAnimations();
    }

    /**
     * Reads a static field by name whatever its access. A missing field surfaces as an
     * AssertionError, so callers need no throws clause.
     */
    public static Object get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes a static field, hence null as the target object; a final field would make set throw.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static void idle() {
        // Runs every task already due on the main looper without moving its clock forward, so
        // delayed messages stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers arrive on other threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 1000 rounds of about 10 ms allow roughly ten seconds for answers from other threads. The
        // condition is checked before each round, so one that already holds returns at once.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more, so a timeout fails the test with an assertion rather than passing
        // quietly.
        assertTrue(condition.call());
    }

    public static <T> Result<T> await(Result<T> result) throws Exception {
        // Returns its argument, so a new Result can be created, awaited and read in one
        // expression.
        await(result::done);
        return result;
    }

    /** Waits until the loading dialog of the last request is gone. */
    public static void settle() throws Exception {
        // Only the latest dialog is checked, so an earlier dialog that is still showing does not
        // hold up the wait.
        await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Runs action and returns the SMS code the stand-in then sent for user, once the app has its answer. */
    public String sms(String user, Runnable action) throws Exception {
        // each code sent is a new string, even when its digits repeat the last one's
        String last = server.smsCode(user);
        action.run();
        // Compared by reference as noted above; an equals check would time out whenever the new
        // code repeats the old digits.
        await(() -> server.smsCode(user) != last);
        // settle also waits for the request's loading dialog to close before the code is returned.
        settle();
        return server.smsCode(user);
    }

    /** Binds the users to one serial number through the stand-in and stores what the replies leave. */
    public List<Account> bind(Activity activity, String... users) throws Exception {
        NetController net = NetController.getInstance(activity);
        for (String user : users) {
            // The send's own callback result is never read; only the code that reached the server
            // matters.
            String code = sms(user, () -> net.sendVerifyCode(activity, CancelType.CANCEL_REQUEST_AND_LOADING,
                    user, "", "", new Result<>()));
            Result<SNInfo> bound = new Result<>();
            net.bindAccount(activity, CancelType.CANCEL_REQUEST_AND_LOADING, user, "", code, bound);
            await(bound);
            // On a failed bind success stays null, so getData throws and fails the test. A success
            // without data stores nothing.
            if (bound.success.getData() != null) {
                // The bind reply is saved through TokenStorage and setFirstTempToken is set to
                // false, the two steps done here after each bind.
                assertTrue(TokenStorage.save(activity, bound.success.getData()));
                AppPreferences.setFirstTempToken(activity, false);
            }
        }
        Result<List<Account>> found = new Result<>();
        // The serial number is read from TokenStorage after the saves above, and one sync runs
        // after all binds.
        net.syncAccountList(activity, CancelType.CANCEL_REQUEST_AND_LOADING, TokenStorage.getSerialNumber(activity), found, null);
        await(found);
        AccountDao dao = new AccountDao(activity);
        // The synced accounts go into the local database, and the DAO is released right after.
        dao.addAccounts(found.success.getData());
        dao.release();
        return found.success.getData();
    }

    /** Plays the captcha page: takes the init data and finishes with its ticket, as the page would. */
    public static void captcha(Activity activity) throws Exception {
        // The captcha dialog is found by its fragment tag CaptchaSDK once it has been added.
        await(() -> activity.getFragmentManager().findFragmentByTag("CaptchaSDK") != null);
        DialogFragment d = (DialogFragment) activity.getFragmentManager().findFragmentByTag("CaptchaSDK");
        WebView web = first(d.getDialog().getWindow().getDecorView(), WebView.class);
        // The object registered as sliderCaptcha is taken from the shadow WebView and given
        // messages directly, in the page's place.
        JavaScriptInterfaceHandler page = (JavaScriptInterfaceHandler) shadowOf(web).getJavascriptInterface("sliderCaptcha");
        // Requests init data with onInit as the callback. After idle, the handler's reply is the
        // last script evaluated.
        page.postMessage("{\"type\":\"getInitData\",\"callback\":\"onInit\"}");
        idle();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The JSON argument is cut out of that script by fixed offsets; its result object holds
        // appid and ticket as JsInitData writes them.
        JSONObject init = new JSONObject(js.substring(8, js.length() - 2)).getJSONObject("result");
        JSONObject done = new JSONObject().put("appid", init.getString("appid"))
                .put("ticket", init.getString("ticket")).put("ecCode", "slid");
        // verifyFinish carries its data as a JSON string inside the message, echoing appid and
        // ticket along with ecCode slid.
        page.postMessage(new JSONObject().put("type", "verifyFinish").put("data", done.toString()).toString());
        // Moves the main looper's clock 300 ms forward so delayed work after the finish runs
        // before settle waits.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        settle();
    }

    /** Finds the first view of type under view. */
    public static <V extends View> V first(View view, Class<V> type) {
        // Searches depth-first with children in index order and returns null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The system's part: runs MessageService with the intent (null: none) until it stops itself. */
    public static void runMessageService(Intent intent) throws Exception {
        // Built with the intent and created, then given one start command with flags 0 and start
        // id 1.
        ServiceController<MessageService> controller = Robolectric.buildService(MessageService.class, intent).create();
        controller.startCommand(0, 1);
        MessageService service = controller.get();
        // Waits until the service has called stopSelf; a service that never stops fails after
        // about ten seconds.
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** What reached a callback: the result of onSuccess or of onFailure. */
    public static class Result<T> implements ApiRequest.ApiCallback<T> {
        /**
         * Null until onSuccess runs; read after await has returned.
         */
        public ApiResult<T> success;
        public ApiResult<Object> failure;

        @Override
        public void onSuccess(ApiResult<T> result) {
            success = result;
        }

        @Override
        public void onFailure(ApiResult<Object> result) {
            failure = result;
        }

        /**
         * True once either callback has run, which is the condition await(Result) waits for.
         */
        public boolean done() {
            return success != null || failure != null;
        }
    }
}
