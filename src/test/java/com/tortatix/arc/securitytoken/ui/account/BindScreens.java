/*
 * Drives ActivityMain the way a user does on the binding screens, and makes server-side changes
 * the way another phone would. Page helpers wait until the expected fragment has a view, find
 * views in the current page, and idle the main looper after every click or text change so watchers
 * and handlers run before the next check. accountList lays out the account tab so its rows can be
 * reached, and login taps the add row's button with real touch events. bindElsewhere and post talk
 * to host.server over raw HTTP, and liveCode reads a code by firing TokenManager's callback
 * directly.
 */
package com.tortatix.arc.securitytoken.ui.account;

import static com.tortatix.arc.securitytoken.TestHost.idle;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.GsonBuilder;
import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.core.TokenManager;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;

import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * The binding screens' part of the setup (TestHost does the rest): ActivityMain, the account tab's
 * add row and login as a user does them, and bindings made on the stand-in as from another phone.
 */
public final class BindScreens {
    /**
     * Provides host.server, whose URL and SMS codes the server-side helpers use.
     */
    private final TestHost host;
    public final ActivityMain activity;

    public BindScreens(TestHost host) throws Exception {
        this.host = host;
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // whatever those steps posted.
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
    }

    public <T> T await(final Class<T> page) throws Exception {
        TestHost.await(new Callable<Boolean>() {
            public Boolean call() {
                // A page only counts as ready once its view exists, since find() reads from
                // getView().
                return page.isInstance(activity.getCurrentPage()) && activity.getCurrentPage().getView() != null;
            }
        });
        // Asserts again with the current page as the message, then casts it for the caller.
        assertTrue(String.valueOf(activity.getCurrentPage()), page.isInstance(activity.getCurrentPage()));
        return page.cast(activity.getCurrentPage());
    }

    View find(int id) {
        // Searches only the current page's view, so callers must have awaited that page first;
        // before that, getView() is null.
        return activity.getCurrentPage().getView().findViewById(id);
    }

    void click(int id) {
        // Refuses to click a disabled view, which would otherwise do nothing and hide a broken
        // state.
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
        TestHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
        // Measuring and laying out at a fixed 720 by 4000 pixels makes the ListView create its
        // child views with real positions; without it getChildAt has no rows to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list;
    }

    /** The add row's "+" tapped, then LoginFragment with the name and password typed. */
    void login(String user, String password) throws Exception {
        ListView list = accountList();
        // The add row is the last adapter position; its child index equals that position only
        // because everything fits in 4000 pixels without scrolling.
        View row = list.getChildAt(list.getAdapter().getCount() - 1);
        View plus = row.findViewById(R.id.addAccountBtn);
        // The tap point is the button's centre in list coordinates: row offset plus the button's
        // offset in its parent plus half its size. For example, row top 300, button top 20 and
        // height 40 give y = 340; this holds when the row is the button's direct parent.
        float x = row.getLeft() + plus.getLeft() + plus.getWidth() / 2f;
        float y = row.getTop() + plus.getTop() + plus.getHeight() / 2f;
        // A down and then an up 10 ms later go through the list's own touch handling, the same
        // path a finger takes to the button.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        await(LoginFragment.class);
        // the login key must have come back before the password can be encrypted
        Thread.sleep(300);
        // After the real-time sleep lets the background key request answer, idling runs its
        // callback on the main thread.
        idle();
        type(R.id.tortatixPassPortEditText, user);
        type(R.id.passwordEditText, password);
    }

    /** Submits the login and plays the captcha page's part once the stand-in's ticket opened it. */
    void submitLogin() throws Exception {
        click(R.id.submitBtn);
        // TestHost.captcha completes the captcha page that the submit may open, so the login can
        // go on.
        TestHost.captcha(activity);
    }

    /** The code TokenManager hands its listeners at a window's end, as the token page gets it. */
    String liveCode() {
        // A one-element array lets the anonymous listener hand back its token.
        final String[] code = new String[1];
        TokenManager.TokenListener listener = new TokenManager.TokenListener() {
            public void onRefreshed() {}

            public void onCountdown(int seconds, String token) {}

            public void onWindowEnd(int seconds, String token) {
                code[0] = token;
            }
        };
        TokenManager.getInstance(activity).addListener(listener);
        // The code is read right after onFinish returns, so this relies on onFinish calling
        // onWindowEnd synchronously; the listener is removed afterwards so it does not stay
        // attached to the shared TokenManager.
        TokenManager.getInstance(activity).onFinish();
        TokenManager.getInstance(activity).removeListener(listener);
        return code[0];
    }

    /** user bound on the stand-in from another phone, to serial number sn ("" for a new one); its reply */
    String bindElsewhere(String user, String sn) throws Exception {
        // The server must first issue an SMS code for the user; the bind then passes that code,
        // read from host.server.
        post("method=sendCode&username=" + user);
        return post("method=bind&username=" + user + "&sn=" + sn + "&code=" + host.server.smsCode(user));
    }

    /** an account as the login reply gives it */
    public static Account account(String name, String id, String mobile) {
        // The JSON goes through a Gson that skips fields lacking @Expose, so only the annotated
        // fields of Account are filled.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson("{\"username\":\""
                + name + "\",\"userid\":\"" + id + "\",\"mobile\":\"" + mobile + "\"}", Account.class);
    }

    /** A call to the stand-in made as another phone would (form POST), for server-side changes. */
    String post(String form) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST with the form as its body.
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.url() + "/api/mobiletoken.do").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // A Scanner delimited by \A returns the whole body as one token; an empty body would throw
        // NoSuchElementException.
        return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
