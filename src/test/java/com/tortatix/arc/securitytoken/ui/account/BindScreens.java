package com.tortatix.arc.securitytoken.ui.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import com.tortatix.arc.securitytoken.database.AccountDao;
import android.widget.ListView;

import com.google.gson.GsonBuilder;
import com.tortatix.arc.securitytoken.bean.Account;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.core.TimerManager;
import com.tortatix.arc.securitytoken.core.TokenManager;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.SecurityTokenApi;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.captcha.core.webview.JavaScriptInterfaceHandler;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StandInServer;

/**
 * The account tab's jobs as a user does them: ActivityMain against a fresh stand-in server, clicks,
 * typing and the main looper. The stand-in's SMS codes are read from what it prints.
 */
public final class BindScreens {
    public final StandInServer server;
    public final ActivityMain activity;
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public BindScreens() throws Exception {
        server = new StandInServer().start(0);
        System.setProperty("securitytoken.server", server.url());
        // statics outlive a test in the sandbox: start as a fresh process would
        for (Class<?> c : new Class<?>[]{SecurityTokenApi.class, NetController.class, TokenManager.class,
                TimerManager.class, ToastManager.class}) {
            setStatic(c, "instance");
        }
        setStatic(TimerManager.class, "timer");
        setStatic(TokenStorage.class, "cachedInfo");
        OpenHelperManager.setHelper(null);
        // the token pages' endless animations of an earlier test would hold the animation thread
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                printed.write(b);
            }
        }, true));
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
    }

    public void stop() {
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        System.setOut(out);
        System.clearProperty("securitytoken.server");
        server.stop();
    }

    private static void setStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (answers arrive on Volley's threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    public <T> T await(final Class<T> page) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return page.isInstance(activity.getCurrentPage()) && activity.getCurrentPage().getView() != null;
            }
        });
        assertTrue(String.valueOf(activity.getCurrentPage()), page.isInstance(activity.getCurrentPage()));
        return page.cast(activity.getCurrentPage());
    }

    View find(int id) {
        return activity.getCurrentPage().getView().findViewById(id);
    }

    void click(int id) {
        assertTrue(find(id).isEnabled());
        find(id).performClick();
        idle();
    }

    void type(int id, String text) {
        ((EditText) find(id)).setText(text);
        idle();
    }

    /** The account tab's list, laid out. */
    ListView accountList() throws Exception {
        activity.findViewById(R.id.account_btn).performClick();
        await(BindAccountFragment.class);
        final ListView list = (ListView) find(R.id.bindAccountListView);
        // the page loads the accounts in the background
        final int rows = new AccountDao(activity).queryAll().size() + 1;
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list;
    }

    /** The account tab's add row, then LoginFragment with the name and password typed. */
    void login(String user, String password) throws Exception {
        ListView list = accountList();
        list.getChildAt(list.getAdapter().getCount() - 1).performClick();
        await(LoginFragment.class);
        // the login key must have come back before the password can be encrypted
        Thread.sleep(300);
        idle();
        type(R.id.tortatixPassPortEditText, user);
        type(R.id.passwordEditText, password);
    }

    /** Submits the login and plays the captcha page's part once the stand-in's ticket opened it. */
    void submitLogin() throws Exception {
        click(R.id.submitBtn);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && webView(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null;
            }
        });
        WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        JavaScriptInterfaceHandler page = (JavaScriptInterfaceHandler) shadowOf(web).getJavascriptInterface("sliderCaptcha");
        page.postMessage("{\"type\":\"getInitData\",\"callback\":\"onInit\"}");
        idle();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        String ticket = new org.json.JSONObject(js.substring(8, js.length() - 2))
                .getJSONObject("result").getString("ticket");
        page.postMessage("{\"type\":\"verifyFinish\",\"data\":\"{\\\"appid\\\":\\\"a\\\",\\\"ticket\\\":\\\""
                + ticket + "\\\",\\\"ecCode\\\":\\\"slid\\\"}\"}");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The code TokenManager hands its listeners at a window's end, as the token page gets it. */
    String liveCode() {
        final String[] code = new String[1];
        TokenManager.TokenListener listener = new TokenManager.TokenListener() {
            public void onRefreshed() {}

            public void onCountdown(int seconds, String token) {}

            public void onWindowEnd(int seconds, String token) {
                code[0] = token;
            }
        };
        TokenManager.getInstance(activity).addListener(listener);
        TokenManager.getInstance(activity).onFinish2();
        TokenManager.getInstance(activity).removeListener(listener);
        return code[0];
    }

    /** The last SMS code the stand-in printed for user. */
    public String smsCode(String user) {
        Matcher m = Pattern.compile("(?s).*for " + user + ": verify code (\\d{6})").matcher(printed.toString());
        return m.find() ? m.group(1) : null;
    }

    /** user bound on the stand-in from another phone, to serial number sn ("" for a new one); its reply */
    String bindElsewhere(String user, String sn) throws Exception {
        post("method=sendCode&username=" + user);
        return post("method=bind&username=" + user + "&sn=" + sn + "&code=" + smsCode(user));
    }

    /** an account as the login reply gives it */
    public static Account account(String name, String id, String mobile) {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson("{\"username\":\""
                + name + "\",\"userid\":\"" + id + "\",\"mobile\":\"" + mobile + "\"}", Account.class);
    }

    /** A call to the stand-in made as another phone would (form POST), for server-side changes. */
    String post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/mobiletoken.do").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
