/*
 * Robolectric tests of adding accounts from the account tab, driven through BindScreens as a user
 * would, against the server that the TestHost rule runs. Each test checks the result three ways:
 * in the database through AccountDao, in TokenStorage and in the rows the account list shows. One
 * test covers a user whose serial number lives on another phone, which leads through phone
 * verification and a cover-token confirmation. Others cover input checks and binding a phone for a
 * user who has none, fetching the login key again at submit, the twenty-account limit, and a sync
 * that first adopts the server's list and then wipes everything when that list is empty.
 */
package com.tortatix.arc.securitytoken.ui.account;

import static com.tortatix.arc.securitytoken.TestHost.await;
import static com.tortatix.arc.securitytoken.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.ui.token.TempTokenFragment;
import com.tortatix.arc.securitytoken.ui.token.TokenFragment;
import com.tortatix.arc.securitytoken.util.GestureSettings;
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.view.SecurityTokenDialog;
import com.google.gson.GsonBuilder;
import com.tortatix.arc.securitytoken.bean.SNInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {
    @Rule
    public final TestHost host = new TestHost();
    /**
     * Built fresh before every test, so each test starts on a newly set-up ActivityMain with no
     * page state from an earlier test.
     */
    private BindScreens app;

    @Before
    public void start() throws Exception {
        app = new BindScreens(host);
    }

    /**
     * Reads the rows straight from the database, not from the list, so a check still holds while
     * the page has not yet redrawn; a new DAO each call sees whatever background work has written.
     */
    private List<Account> stored() {
        return new AccountDao(app.activity).queryAll();
    }

    @Test
    public void accountWithPhoneIsVerifiedBoundAndShowsTheLiveCode() throws Exception {
        // daniel's token is on another phone: the login reply carries its serial number
        app.bindElsewhere("daniel", "");
        // The server already has a serial number for this user, so after the captcha the login
        // leads to VerifyPhoneFragment rather than to binding a phone.
        app.login("daniel", "daniel123");
        app.submitLogin();
        app.await(VerifyPhoneFragment.class);

        // host.sms wraps the click that sends the SMS and hands back the code issued for the user,
        // which is typed in further down.
        String code = host.sms("daniel", () -> app.click(R.id.sendVerifyCodeBtn));
        Button send = (Button) app.find(R.id.sendVerifyCodeBtn);
        // The send request completes in the background, so the button only disables once its
        // answer arrives; the wait covers that gap.
        await(() -> !send.isEnabled());
        // The countdown may already have ticked once or twice before this check, so 60, 59 and 58
        // are all accepted; the assertion message shows the actual label.
        assertTrue(send.getText().toString(), send.getText().toString().matches("(60|59|58)秒后重新获取"));

        app.type(R.id.verifyCodeEditText, code);
        app.click(R.id.submitBtn);
        // binding here takes the account from the other token: asked first
        SecurityTokenDialog cover = (SecurityTokenDialog) app.activity.getFragmentManager().findFragmentByTag("coverTokenDialog");
        assertEquals(app.activity.getString(R.string.coverTokenTips),
                ((TextView) cover.getView().findViewById(R.id.content_textview)).getText().toString());
        // Confirming the dialog is what sends the bind; only after its answer does the page move
        // on to TokenFragment.
        cover.getView().findViewById(R.id.positiveButton).performClick();
        app.await(TokenFragment.class);

        // A serial number in TokenStorage and the user as the only stored row show that the bind
        // reply was saved on both sides.
        assertNotNull(TokenStorage.getSerialNumber(app.activity));
        assertEquals("daniel", stored().get(0).getUserName());
        // liveCode forces TokenManager's window-end callback, so the six-digit code is read
        // without waiting for a real window to pass.
        String live = app.liveCode();
        assertTrue(live, live.matches("\\d{6}"));
        // the token page took the code as TokenManager's listener: its seconds are shown
        assertTrue(((TextView) app.find(R.id.token_time)).getText().toString().matches("\\d+"));

        ListView list = app.accountList();
        // Two rows: the one bound account plus the trailing add row.
        assertEquals(2, list.getAdapter().getCount());
        // The name is masked to its first and last letter with one star per hidden letter, so a
        // six-letter name keeps two letters around four stars.
        assertEquals("d****l",
                ((TextView) list.getChildAt(0).findViewById(R.id.bindAccountLeftTextView)).getText().toString());
    }

    /** daniel bound through the account tab as job 1 leaves him, without the screens */
    private void danielBound() throws Exception {
        // An empty serial number makes the server issue a new one, and the reply's data object
        // carries it.
        String reply = app.bindElsewhere("daniel", "");
        // The reply's data is read with a Gson that skips fields lacking @Expose and then saved
        // with the account row, leaving the same state a bind through the screens would leave,
        // without opening them.
        SNInfo info = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson(new org.json.JSONObject(reply).getJSONObject("data").toString(), SNInfo.class);
        assertTrue(TokenStorage.save(app.activity, info));
        assertTrue(new AccountDao(app.activity).add(BindScreens.account("daniel", "10004", "13800138004")));
    }

    @Test
    public void mistakesAreCaughtAndASecondAccountWithoutPhoneIsBound() throws Exception {
        // Starts with one account bound, so the first submit hits the already-bound check.
        danielBound();
        // already bound here: no request
        app.login("daniel", "daniel123");
        app.click(R.id.submitBtn);
        // This check is made locally, so the toast is already there right after the click and no
        // wait is needed.
        assertEquals(app.activity.getString(R.string.hasBindAccount), ShadowToast.getTextOfLatestToast());
        // too short a name or password, or the policy unticked: no submit at all
        app.type(R.id.tortatixPassPortEditText, "");
        // click() asserts that the button is enabled, so disabled states are checked through
        // find() instead.
        assertFalse(app.find(R.id.submitBtn).isEnabled());
        app.type(R.id.tortatixPassPortEditText, "evelyn");
        ((CheckBox) app.find(R.id.policyCheckBox)).setChecked(false);
        // A valid name is not enough: an unticked policy box keeps submit disabled too.
        assertFalse(app.find(R.id.submitBtn).isEnabled());
        ((CheckBox) app.find(R.id.policyCheckBox)).setChecked(true);

        app.type(R.id.passwordEditText, "wrong-password");
        app.submitLogin();
        // The failed login answers asynchronously; String.valueOf turns a missing toast (null)
        // into text so the wait can keep polling.
        await(() -> "用户名或密码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        app.type(R.id.passwordEditText, "evelyn123");
        app.submitLogin();
        // A user with no phone on the server goes to BindPhoneFragment after login.
        app.await(BindPhoneFragment.class);

        EditText country = (EditText) app.find(R.id.countryCodeEditText);
        // The country code is checked when focus leaves its field: focus it, type the code, move
        // focus to the phone field, then idle so the focus handler runs and shows the toast.
        country.requestFocus();
        app.type(R.id.countryCodeEditText, "1234");
        app.find(R.id.phoneNumberEditText).requestFocus();
        idle();
        assertEquals(app.activity.getString(R.string.cantSupportYourCountryCodeTips), ShadowToast.getTextOfLatestToast());
        app.type(R.id.countryCodeEditText, "86");
        app.type(R.id.phoneNumberEditText, "2380013800");
        // The number typed here is refused, so send stays disabled; the eleven-digit number on the
        // next line enables it.
        assertFalse(app.find(R.id.sendVerifyCodeBtn).isEnabled());
        app.type(R.id.phoneNumberEditText, "13800138005");
        String code = host.sms("evelyn", () -> app.click(R.id.sendVerifyCodeBtn));
        // no code, then a wrong one
        assertFalse(app.find(R.id.submitBtn).isEnabled());
        // The wrong code is chosen so that it can never equal the real one: if the real code is
        // all zeros, all ones are used instead.
        app.type(R.id.verifyCodeEditText, code.equals("000000") ? "111111" : "000000");
        app.click(R.id.submitBtn);
        await(() -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        app.type(R.id.verifyCodeEditText, code);
        app.click(R.id.submitBtn);
        app.await(TokenFragment.class);

        // Two stored accounts, and the list shows three rows including the add row.
        assertEquals(2, stored().size());
        assertEquals(3, app.accountList().getAdapter().getCount());
    }

    @Test
    public void aLoginKeyThatDidNotComeIsFetchedAgainAtSubmit() throws Exception {
        // The port is taken from the server URL by the greedy regex, which drops everything up to
        // the last colon, so a URL ending in ":8080" gives 8080.
        int port = Integer.parseInt(host.server.url().replaceAll(".*:", ""));
        // The server is down while LoginFragment opens, so the login key request made there fails.
        host.server.stop();
        app.login("evelyn", "evelyn123");
        // A new server on the same port makes later requests succeed, while the page still holds
        // no key.
        host.server = new stubs.server.StandInServer().start(port);
        // the first submit fetches the key, the next one logs in with it
        app.click(R.id.submitBtn);
        // Lets the key fetch started by the first submit finish before the second submit uses the
        // key.
        TestHost.settle();
        app.submitLogin();
        app.await(BindPhoneFragment.class);
    }

    @Test
    public void atTwentyAccountsTheAddRowIsDisabled() throws Exception {
        AccountDao dao = new AccountDao(app.activity);
        for (int i = 0; i < 20; i++) {
            // Twenty accounts are written straight to the database with empty phone numbers; only
            // the count matters here.
            dao.add(BindScreens.account("user" + i, "" + i, ""));
        }
        ListView list = app.accountList();
        // Twenty account rows plus the add row make twenty-one.
        assertEquals(21, list.getAdapter().getCount());
        // The add row is built through the adapter at position 20, so the check does not depend on
        // that row having been laid out on screen.
        android.view.View add = list.getAdapter().getView(20, null, list);
        assertEquals(app.activity.getString(R.string.addAccountLimit),
                ((TextView) add.findViewById(R.id.addAccountLabelTextView)).getText().toString());
        // The add row has to be dead in two ways: its button is disabled and the row itself has no
        // click listener, so tapping anywhere on it opens nothing.
        assertFalse(add.findViewById(R.id.addAccountBtn).isEnabled());
        assertFalse(add.hasOnClickListeners());
    }

    @Test
    public void syncTakesTheServersListAndAnEmptyOneWipesTheToken() throws Exception {
        danielBound();
        // The local serial number lets the second user be bound to this same token from the server
        // side.
        String sn = TokenStorage.getSerialNumber(app.activity);
        // evelyn, who had no phone, added to this token from elsewhere with the phone she gave there
        app.post("method=sendCode&username=evelyn");
        app.post("method=bind&username=evelyn&sn=" + sn + "&mobile=86-13800138005&code=" + host.server.smsCode("evelyn"));
        // Opening the account tab and tapping the title's right view starts the sync.
        app.accountList();
        app.click(R.id.titleRightView);
        // The sync writes its rows in the background, so the test waits for the second row.
        await(() -> stored().size() == 2);
        assertEquals(app.activity.getString(R.string.accountListSyncSucessTips), ShadowToast.getTextOfLatestToast());
        // The phone number comes from the server's copy; only its last four digits are compared.
        assertTrue(stored().get(1).getPhoneNumberWithoutCountryCode().endsWith("8005"));

        // both removed on the server: the local accounts, the token and the gesture go
        for (String user : new String[]{"daniel", "evelyn"}) {
            app.post("method=sendCode&username=" + user);
            // Each user is unbound on the server with a fresh SMS code, leaving this serial number
            // with no accounts.
            app.post("method=unbind&username=" + user + "&sn=" + sn + "&code=" + host.server.smsCode(user));
        }
        // A gesture key is set so that the test can show the empty sync clears it as well.
        GestureSettings.setGestureKey(app.activity, "key");
        app.accountList();
        app.click(R.id.titleRightView);
        // Once no accounts remain, the app ends on TempTokenFragment.
        app.await(TempTokenFragment.class);
        assertTrue(stored().isEmpty());
        assertFalse(TokenStorage.hasToken(app.activity));
        assertTrue(StringUtils.isBlank(GestureSettings.getGestureKey(app.activity)));
    }
}
