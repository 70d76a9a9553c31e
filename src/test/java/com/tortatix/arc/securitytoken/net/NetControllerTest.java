/*
 * Tests NetController's request methods from a Robolectric Activity against the server held by the
 * TestHost rule. Every request reports into a Result that ends with either success or failure, and
 * await and answeredWithin idle the main looper so those callbacks can arrive. The tests check
 * four things: the loading dialog each request shows, cancelling by Back or by onRequestFinished
 * according to CancelType, the path taken when there is no network, and a full time, bind, token
 * and sync round trip.
 */
package com.tortatix.arc.securitytoken.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.TestHost.Result;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.SNInfo;
import com.tortatix.arc.securitytoken.core.TokenManager;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.net.NetController.CancelType;
import com.tortatix.arc.securitytoken.net.NetController.RequestDismissListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * NetController's requests against the stand-in server, started in-process and reached through the
 * securitytoken.server property.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetControllerTest {
    /**
     * Supplies host.server, which sendCode asks for the SMS code it sent to a user.
     */
    @Rule
    public final TestHost host = new TestHost();
    private Activity activity;
    private NetController net;

    /**
     * Records every code passed to onResult, in order, so a test can check both which dismiss code
     * came and how many times the listener was called.
     */
    static class Dismissed extends RequestDismissListener {
        final List<Integer> codes = new ArrayList<>();

        @Override
        public void onResult(int resultCode) {
            codes.add(resultCode);
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built from each test's fresh activity; the dialogs that loading() inspects are the ones
        // this controller shows for its requests.
        net = NetController.getInstance(activity);
    }

    /** Runs the main looper until the callback has its answer. */
    private static <T> Result<T> await(Result<T> result) throws InterruptedException {
        // Up to 1500 rounds of 10 ms, about 15 s. Each round idles the main looper so callbacks
        // posted there run, and the loop stops as soon as the Result is done.
        for (int i = 0; i < 1500 && !result.done(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Failing here, rather than returning an unanswered Result, stops callers from reading a
        // null success or failure.
        assertTrue("no answer from the stand-in", result.done());
        return result;
    }

    /** Lets a request that should not answer have its time, then says whether it answered. */
    private static boolean answeredWithin(Result<?> result, int millis) throws InterruptedException {
        // Unlike await it never stops early, so a late answer still counts. For example, millis
        // 300 gives 30 rounds of 10 ms.
        for (int i = 0; i < millis / 10; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return result.done();
    }

    private static Dialog loading() {
        // Only the most recent dialog is returned, so the tests rely on the request's loading
        // dialog being the last one shown.
        return ShadowDialog.getLatestDialog();
    }

    private String sendCode(String user) throws InterruptedException {
        Result<Object> sent = new Result<>();
        net.sendVerifyCode(activity, CancelType.CANCEL_REQUEST_AND_LOADING, user, "", "", sent);
        assertEquals(0, await(sent).success.getCode());
        // Read back after the send succeeded with code 0; a null here means the server kept no
        // code for the user, which the caller asserts on.
        return host.server.smsCode(user);
    }

    @Test
    public void timeAndBindingReachTheServerAndComeBackOnTheMainThread() throws Exception {
        Context context = activity.getApplicationContext();

        // an offset an hour off, as a bad earlier sync would leave, is put right by the server's time
        TokenStorage.saveTimeOffset(context, System.currentTimeMillis() - 3600000);
        Result<Long> time = new Result<>();
        net.correctLocalSavedTime(activity, CancelType.CANCEL_REQUEST_AND_LOADING, time);
        assertTrue(loading().isShowing());
        long serverTime = await(time).success.getData();
        assertFalse(loading().isShowing());
        // After the server's time is saved, getElapsedTime follows it; the 60 s margin covers the
        // time between the reply and this read.
        TokenStorage.saveTimeOffset(context, serverTime);
        assertTrue(Math.abs(TokenStorage.getElapsedTime(context) - serverTime) < 60000);

        String code = sendCode("alice");
        assertNotNull("the stand-in printed no SMS code", code);

        Result<SNInfo> wrong = new Result<>();
        // Uses a code that surely differs from the one sent: 111111 if the server happened to send
        // 000000, otherwise 000000.
        net.bindAccount(activity, CancelType.CANCEL_REQUEST_AND_LOADING, "alice", "", code.equals("000000") ? "111111" : "000000", wrong);
        // A wrong code is answered as a failure with code -100 and the server's own message text.
        assertEquals(-100, await(wrong).failure.getCode());
        assertEquals("验证码错误", wrong.failure.getMessage());

        Result<SNInfo> bound = new Result<>();
        net.bindAccount(activity, CancelType.CANCEL_REQUEST_AND_LOADING, "alice", "", code, bound);
        SNInfo info = await(bound).success.getData();
        // The bound SNInfo is stored here, and the TokenManager below builds its tokens from what
        // was stored.
        assertTrue(TokenStorage.save(context, info));
        assertEquals(info.getSn(), TokenStorage.getSerialNumber(context));

        final String[] token = new String[1];
        TokenManager tokens = TokenManager.getInstance(context);
        TokenManager.TokenListener listener = new TokenManager.TokenListener() {
            public void onRefreshed() {
            }

            public void onCountdown(int secondsUntilFinished, String t) {
            }

            public void onWindowEnd(int windowSeconds, String t) {
                token[0] = t;
            }
        };
        tokens.addListener(listener);
        // The assertion right after removeListener relies on onWindowEnd having been called during
        // onFinish, with no looper run in between.
        tokens.onFinish();
        tokens.removeListener(listener);
        assertTrue(token[0].matches("\\d{6}"));
        assertNotEquals("000000", token[0]);

        Result<List<Account>> users = new Result<>();
        // Keyed by the serial number just bound, so the list holds exactly the one account bound
        // above.
        net.syncAccountList(activity, CancelType.CANCEL_REQUEST_AND_LOADING, info.getSn(), users, null);
        List<Account> accounts = await(users).success.getData();
        assertEquals(1, accounts.size());
        assertEquals("alice", accounts.get(0).getUserName());
    }

    @Test
    public void withoutNetworkTheCallerGetsMinus111AndNothingIsSent() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the controller must fail the request itself.
        shadowOf(cm).setActiveNetworkInfo(null);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured so the final check can see that nothing about a verify code was
        // printed. The finally block puts System.out back even if the call throws.
        System.setOut(new PrintStream(printed, true));
        Result<Object> sent = new Result<>();
        try {
            net.sendVerifyCode(activity, CancelType.CANCEL_REQUEST_AND_LOADING, "alice", "", "", sent);
            // The boolean is ignored: 300 ms gives a wrongly sent request time to show up, and the
            // failure is read directly below.
            answeredWithin(sent, 300);
        } finally {
            System.setOut(out);
        }
        // -111 is the failure that isNetworkError reports true for, and no loading dialog may be
        // left open.
        assertEquals(-111, sent.failure.getCode());
        assertTrue(sent.failure.isNetworkError());
        assertFalse(loading().isShowing());
        assertFalse(printed.toString().contains("verify code"));
    }

    @Test
    public void backCancelsTheRequestOnlyWhenToldTo() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        Result<Object> cancelled = new Result<>();
        Dismissed first = new Dismissed();
        net.checkVerifyCode(activity, CancelType.CANCEL_REQUEST_AND_LOADING, "alice", "", "123456", cancelled, first);
        // True means the loading dialog consumed Back itself.
        assertTrue(loading().dispatchKeyEvent(back));
        assertFalse(loading().isShowing());
        assertEquals(RequestDismissListener.RESULT_CANCEL_REQUEST_AND_LOADING, (int) first.codes.get(0));
        // With CANCEL_REQUEST_AND_LOADING the callback must stay silent for a full second after
        // the cancel.
        assertFalse(answeredWithin(cancelled, 1000));

        Result<Object> kept = new Result<>();
        Dismissed second = new Dismissed();
        // With CANCEL_LOADING, Back only closes the dialog. The request still completes, and since
        // no code was sent to alice, 123456 fails with -100.
        net.checkVerifyCode(activity, CancelType.CANCEL_LOADING, "alice", "", "123456", kept, second);
        assertTrue(loading().dispatchKeyEvent(back));
        assertFalse(loading().isShowing());
        assertEquals(-100, await(kept).failure.getCode());
        // told once, at the cancel; not again when the answer came
        assertEquals(1, second.codes.size());
        assertEquals(RequestDismissListener.RESULT_CANCEL_LOADING, (int) second.codes.get(0));
    }

    @Test
    public void onRequestFinishedCancelsLikeBackAndIgnoresUnknownTypes() throws Exception {
        // LOGIN has no pending request; the call must neither throw nor disturb the request
        // started next.
        net.onRequestFinished(RequestType.LOGIN);

        Result<Object> cancelled = new Result<>();
        Dismissed dismissed = new Dismissed();
        net.checkVerifyCode(activity, CancelType.CANCEL_REQUEST_AND_LOADING, "alice", "", "123456", cancelled, dismissed);
        // Finishing the pending type acts like Back under CANCEL_REQUEST_AND_LOADING: the dialog
        // closes, the listener gets that code and the callback is dropped.
        net.onRequestFinished(RequestType.CHECK_VERIFY_CODE);
        assertFalse(loading().isShowing());
        assertEquals(RequestDismissListener.RESULT_CANCEL_REQUEST_AND_LOADING, (int) dismissed.codes.get(0));
        assertFalse(answeredWithin(cancelled, 1000));
        // A second finish for a type that is no longer pending sends no further dismiss code.
        net.onRequestFinished(RequestType.CHECK_VERIFY_CODE);
        assertEquals(1, dismissed.codes.size());
    }
}
