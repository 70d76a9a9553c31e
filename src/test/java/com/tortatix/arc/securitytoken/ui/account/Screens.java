package com.tortatix.arc.securitytoken.ui.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nineoldandroids.animation.ValueAnimator;
import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.FrozenStatus;
import com.tortatix.arc.securitytoken.bean.SNInfo;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.NetController.CancelType;
import com.tortatix.arc.securitytoken.net.SecurityTokenApi;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.AppPreferences;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.view.SlipSwitch;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tortatix.captcha.core.webview.JavaScriptInterfaceHandler;

import stubs.server.StandInServer;

/**
 * The account screens' shared setup: a stand-in server per test, accounts bound as the bind reply
 * leaves them (token saved, rows in AccountDao), ActivityMain on the account tab.
 */
final class Screens {
    StandInServer server;
    ActivityMain main;
    /** a plain activity for requests made outside the screens */
    Activity seed;

    Screens() throws Exception {
        OpenHelperManager.setHelper(null);
        server = new StandInServer().start(0);
        System.setProperty("securitytoken.server", server.url());
        for (Class<?> singleton : new Class<?>[]{SecurityTokenApi.class, NetController.class, ToastManager.class}) {
            Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A fresh stand-in at the same address, after {@code server.stop()}. */
    void restart() throws Exception {
        server = new StandInServer().start(Integer.parseInt(server.url().replaceAll(".*:", "")));
    }

    /** Waits until the loading dialog of the last request is gone. */
    static void settle() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    void stop() {
        // the token page's endless animation would stay in the animator's thread-wide list, and
        // later tests' animations would wait for a frame that the reset looper no longer holds
        ValueAnimator.clearAllAnimations();
        System.clearProperty("securitytoken.server");
        server.stop();
    }

    /** Binds the users to one serial number through the stand-in, as the bind replies leave it. */
    void bind(String... users) throws Exception {
        seed = Robolectric.buildActivity(Activity.class).setup().get();
        NetController net = NetController.getInstance(seed);
        for (final String user : users) {
            String code = sms(user, () -> net.sendVerifyCode(seed, CancelType.CANCEL_REQUEST_AND_LOADING,
                    user, "", "", new Result<>()));
            Result<SNInfo> bound = new Result<>();
            net.bindAccount(seed, CancelType.CANCEL_REQUEST_AND_LOADING, user, "", code, bound);
            await(bound);
            if (bound.success.getData() != null) {
                assertTrue(TokenStorage.save(seed, bound.success.getData()));
                AppPreferences.setFirstTempToken(seed, false);
            }
        }
        Result<List<Account>> found = new Result<>();
        net.syncAccountList(seed, CancelType.CANCEL_REQUEST_AND_LOADING, TokenStorage.getSerialNumber(seed), found, null);
        await(found);
        AccountDao dao = new AccountDao(seed);
        dao.addAccounts(found.success.getData());
        dao.release();
    }

    /** Locks user on the stand-in, as the manage page's switch does. */
    void lock(String user) throws Exception {
        Account a = stored(user);
        Result<Object> locked = new Result<>();
        NetController.getInstance(seed).lockAccount(seed, CancelType.CANCEL_REQUEST_AND_LOADING, user, a.getUserId(),
                a.getDisplayPhoneNumber(), locked, null);
        await(locked);
        assertTrue(locked.success != null);
    }

    /** Asks the stand-in for user's lock state, as the manage page does. */
    FrozenStatus status(String user) throws Exception {
        Result<FrozenStatus> status = new Result<>();
        NetController.getInstance(seed).updateAccountLockStatus(seed, CancelType.CANCEL_LOADING, user, status, null);
        await(status);
        return status.success.getData();
    }

    /** The stored row of user. */
    Account stored(String user) {
        AccountDao dao = new AccountDao(seed);
        try {
            for (Account a : dao.queryAll()) {
                if (a.getUserName().equals(user)) {
                    return a;
                }
            }
            return null;
        } finally {
            dao.release();
        }
    }

    /** Runs action and returns the SMS code the stand-in then printed for user. */
    static String sms(String user, Runnable action) throws Exception {
        PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
            await(() -> printed.toString().contains("for " + user + ": verify code"));
        } finally {
            System.setOut(out);
        }
        Matcher m = Pattern.compile("for " + user + ": verify code (\\d{6})").matcher(printed.toString());
        assertTrue(m.find());
        return m.group(1);
    }

    /** Starts the app and opens the account tab. */
    ActivityMain open() throws Exception {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        main.findViewById(R.id.account_btn).performClick();
        await(() -> rows() != null && rows().getAdapter() != null && rows().getAdapter().getCount() > 1);
        return main;
    }

    ListView rows() {
        View view = page().getView();
        return view == null ? null : (ListView) view.findViewById(R.id.bindAccountListView);
    }

    /** The shown row of the account at position. */
    View row(int position) {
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
        await(() -> main.getFragmentManager().findFragmentByTag(tag) != null);
        android.app.DialogFragment d = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
        d.getDialog().findViewById(id).performClick();
        idle();
    }

    /** Plays the captcha page: takes the init data and finishes with its ticket, as the page would. */
    void captcha() throws Exception {
        await(() -> main.getFragmentManager().findFragmentByTag("CaptchaSDK") != null);
        android.app.DialogFragment d = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("CaptchaSDK");
        WebView web = first(d.getDialog().getWindow().getDecorView(), WebView.class);
        JavaScriptInterfaceHandler page = (JavaScriptInterfaceHandler) shadowOf(web).getJavascriptInterface("sliderCaptcha");
        page.postMessage("{\"type\":\"getInitData\",\"callback\":\"onInit\"}");
        idle();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        JSONObject init = new JSONObject(js.substring(8, js.length() - 2)).getJSONObject("result");
        JSONObject done = new JSONObject().put("appid", init.getString("appid"))
                .put("ticket", init.getString("ticket")).put("ecCode", "slid");
        page.postMessage(new JSONObject().put("type", "verifyFinish").put("data", done.toString()).toString());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        settle();
    }

    void click(int id) {
        find(id).performClick();
        idle();
    }

    /** Slides the switch to on or off with the finger, as the user would. */
    void slide(int id, boolean on) {
        SlipSwitch s = (SlipSwitch) find(id);
        float x = on ? s.getMeasuredWidth() - 1 : 1;
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        idle();
    }

    void type(int id, String text) {
        ((EditText) find(id)).setText(text);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.call());
    }

    static void await(Result<?> result) throws Exception {
        await(result::done);
    }

    /** Finds the first view of type under view. */
    static <V extends View> V first(View view, Class<V> type) {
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

    static class Result<T> implements ApiRequest.ApiCallback<T> {
        ApiResult<T> success;
        ApiResult<Object> failure;

        public void onSuccess(ApiResult<T> result) {
            success = result;
        }

        public void onFailure(ApiResult<Object> result) {
            failure = result;
        }

        boolean done() {
            return success != null || failure != null;
        }
    }
}
