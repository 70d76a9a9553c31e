/*
 * Drives CaptchaManager's dialog flow in Robolectric with no real page. The tests post the page's
 * JSON messages straight into the "sliderCaptcha" JavaScript interface and read back what the
 * native side loads or evaluates in the WebView. Each test gets a fresh activity and a manager set
 * up with app id "app-7". open() starts validation and finds the WebView in the shown dialog;
 * page() delivers one message and runs the main looper. Results are read from the callback, which
 * logs init failures, successes and failures in events and counts closes, and from whether the
 * "CaptchaSDK" fragment is still present. Advancing the main looper by set durations drives the
 * load timer and delayed work.
 */
package com.tortatix.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.captcha.core.webview.CaptchaWebView;
import com.tortatix.captcha.core.webview.JavaScriptInterfaceHandler;
import com.tortatix.captcha.core.webview.WebViewCaptcha;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** The captcha dialog, with the page's part played through the sliderCaptcha interface. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptchaManagerTest {

    /**
     * Each entry records one callback call as text, so a test can compare the whole sequence and
     * catch a duplicate report; onClose is counted separately in closes.
     */
    private final List<String> events = new ArrayList<>();
    private int closes;
    private ActivityController<Activity> controller;
    private Activity activity;
    private CaptchaManager manager;

    private final ICaptchaActionCallback callback = new AbsCaptchaActionListener() {
        @Override
        public void onInitFailed(int code, String msg) {
            events.add("initFailed " + code);
        }

        @Override
        public void onSuccess(String ticket, String ecCode) {
            events.add("success " + ticket + " " + ecCode);
        }

        @Override
        public void onFailed(int code, String msg) {
            events.add("failed " + code + " " + msg);
        }

        @Override
        public void onClose() {
            closes++;
        }
    };

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        manager = new CaptchaManager();
        // Only the app id is set, so every other value is the builder's default, including the
        // load timeout that the tests wait past.
        manager.initParams(activity, new CaptchaConfig.Builder().setAppId("app-7").build(), callback);
    }

    private DialogFragment dialog() {
        // The manager shows its dialog under this tag; null here means it was dismissed or never
        // added.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("CaptchaSDK");
    }

    /** Opens the dialog for ticket and returns its WebView. */
    private WebView open(String ticket) {
        manager.startValidate(ticket);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog().getDialog().isShowing());
        return TestHost.first(dialog().getDialog().getWindow().getDecorView(), WebView.class);
    }

    /**
     * Skips the web page: the message goes to the object registered as "sliderCaptcha", as the
     * page's postMessage call would send it. The looper then runs whatever that call posted to the
     * main thread.
     */
    private static void page(WebView webView, String json) {
        ((JavaScriptInterfaceHandler) shadowOf(webView).getJavascriptInterface("sliderCaptcha"))
                .postMessage(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageGetsInitDataAndVerifyFinishReachesOnSuccessAndCloses() throws Exception {
        WebView webView = open("ticket-1");
        assertEquals("https://static.captcha.example/captchas/html/index.html",
                shadowOf(webView).getLastLoadedUrl());

        page(webView, "{\"type\":\"getInitData\",\"callback\":\"onInit\"}");
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("onInit('") && js.endsWith("')"));
        // Cuts the JSON argument out of the call: for "onInit('{...}')", index 8 skips the eight
        // characters of "onInit('", and length - 2 drops the closing "')".
        org.json.JSONObject answer = new org.json.JSONObject(js.substring(8, js.length() - 2));
        assertEquals(0, answer.getInt("code"));
        assertEquals("app-7", answer.getJSONObject("result").getString("appid"));
        assertEquals("ticket-1", answer.getJSONObject("result").getString("ticket"));

        // The data field is itself a JSON string nested in the message, hence the double escaping.
        // Its ticket t-9 and ecCode ec-3 must be what onSuccess receives, not the ticket-1 the
        // dialog was opened with.
        page(webView, "{\"type\":\"verifyFinish\",\"data\":"
                + "\"{\\\"appid\\\":\\\"app-7\\\",\\\"ticket\\\":\\\"t-9\\\",\\\"ecCode\\\":\\\"ec-3\\\"}\"}");
        // Advances the clock 300 ms so delayed work up to then, such as the close, runs before the
        // event list and the fragment are checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("[success t-9 ec-3]", events.toString());
        assertNull(dialog());
    }

    @Test
    public void ticketInvalidReachesOnFailedWithCode100AndCloses() {
        WebView webView = open("ticket-1");
        page(webView, "{\"type\":\"ticketInvalid\",\"callback\":\"cb\"}");
        // Ticket-invalid gets a longer wait, 600 ms, before both the failure report and the
        // dismissal must be seen.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("failed 100 "));
        assertNull(dialog());
    }

    @Test
    public void errorStates() {
        // no ticket: init failure, nothing loaded
        manager.startValidate(null);
        shadowOf(Looper.getMainLooper()).idle();
        // A missing ticket is reported through onInitFailed with code -2, not through onFailed.
        assertEquals("initFailed -2", events.get(0));

        // page never finishes loading: timeout 500 after the default 10 s, dialog stays with
        // its error overlay
        events.clear();
        // Closes whatever the null-ticket call left open before reopening with ticket-2, so the
        // later checks see only this dialog.
        manager.close();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = open("ticket-2");
        // Eleven seconds passes the 10 s default load timeout with a second to spare; no message
        // ever finishes the page, so the timer must fire.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("failed 500 "));
        // The failure text must be real: the callback would log "failed 500 null" if msg were
        // null.
        assertFalse(events.get(0).endsWith("null"));
        assertNotNull(dialog());
        // The timeout also replaces the captcha page in the WebView with about:blank.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void noNetworkFailsWith400WithoutLoading() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the manager must fail with 400 at once and never call loadUrl,
        // which leaves getLastLoadedUrl null.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebView webView = open("ticket-3");
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("failed 400 "));
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Builds a WebResourceRequest with a dynamic proxy in which only isForMainFrame answers. Every
     * other method returns null, so a call to a method with a primitive return type, such as
     * hasGesture, would throw NullPointerException.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, m, args) -> m.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    @Test
    public void onlyMainFrameErrorsFailThePageAndEachFailureIsReportedOnce() {
        WebView webView = open("ticket-4");
        // The client is called directly, as the WebView would call it on failed loads; whether an
        // error counts depends on whether its request is for the main frame.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // an icon answers 404 and an image fails: the page stays
        client.onReceivedHttpError(webView, request(false),
                new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        client.onReceivedError(webView, request(false), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "img"; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", events.toString());
        // Subresource errors neither report a failure nor load anything else: the last URL is
        // still the captcha page.
        assertEquals(WebViewCaptcha.DEFAULT_CAPTCHA_PAGE_URL, shadowOf(webView).getLastLoadedUrl());

        // the page itself fails: 400, and the load timer no longer adds a 500
        client.onReceivedHttpError(webView, request(true),
                new WebResourceResponse("text/html", null, 502, "Bad Gateway", null, null));
        // Waits past the load timeout before counting, so a second event from the timer would show
        // up here.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("failed 400 "));
    }

    @Test
    public void networkLostOrTicketInvalidDuringLoadIsReportedOnce() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        open("ticket-5");
        // Every registered network callback is told the network is lost, so the test does not
        // depend on which callback the manager registered.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onLost(ShadowNetwork.newInstance(1));
        }
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("failed 400 "));

        // a captcha in the app's own view: the page calls the ticket invalid while loading
        events.clear();
        // The first manager is released before a second one is built around an app-supplied
        // CaptchaWebView. setCaptcha is called before initParams and startValidate, the order this
        // embedded flow uses.
        manager.release();
        CaptchaWebView view = new CaptchaWebView(activity);
        manager = new CaptchaManager();
        manager.setCaptcha(view);
        manager.initParams(activity, new CaptchaConfig.Builder().setAppId("app-7").build(), callback);
        manager.startValidate("ticket-6");
        // The view is itself the WebView, so the message goes straight to its registered
        // interface.
        page(view, "{\"type\":\"ticketInvalid\",\"callback\":\"cb\"}");
        // Waiting past the load timeout checks that the ticket-invalid report is not followed by a
        // timeout 500.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("failed 100 "));
    }

    @Test
    public void loadingOverlayHasASizeWithoutConfiguredWidth() throws Exception {
        open("ticket-7");
        View loading = TestHost.first(dialog().getDialog().getWindow().getDecorView(),
                Class.forName("com.tortatix.captcha.view.LoadingLayout").asSubclass(View.class));
        assertTrue(loading.getWidth() > 0 && loading.getHeight() > 0);
    }

    @Test
    public void dialogRestoredAfterRotationClosesAndCloseReachesTheCaller() {
        open("ticket-8");
        // Closing an open dialog must reach onClose exactly once.
        manager.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closes);

        open("ticket-9");
        // recreate rebuilds the activity as a rotation would. controller.get() is read afterwards
        // because the activity field still points at the destroyed instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getFragmentManager().findFragmentByTag("CaptchaSDK"));
    }

    @Test
    public void releaseAfterAFailedInitDoesNotThrow() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Strict unregistration makes unregistering a network callback that was never registered
        // throw, so release after the failed init must not try to unregister one.
        shadowOf(cm).setStrictUnregistration(true);
        CaptchaManager other = new CaptchaManager();
        try {
            // A config without an app id must make initParams throw IllegalArgumentException;
            // reaching fail() means it did not.
            other.initParams(activity, new CaptchaConfig.Builder().build(), callback);
            fail();
        } catch (IllegalArgumentException expected) {
            // no app id
        }
        other.release();
    }
}
