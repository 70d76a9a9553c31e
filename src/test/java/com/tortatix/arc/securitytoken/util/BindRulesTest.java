package com.tortatix.arc.securitytoken.util;

import static com.tortatix.arc.securitytoken.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.GsonBuilder;
import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.SNInfo;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.ui.account.BindScreens;
import com.tortatix.arc.securitytoken.ui.bind.SelectAccountFragment;
import com.tortatix.arc.securitytoken.ui.token.TokenFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What binding rests on: the bind result's branches, the list sync's difference, the code sender. */
@RunWith(RobolectricTestRunner.class)
public class BindRulesTest {
    @Rule
    public final TestHost host = new TestHost();
    private BindScreens app;
    private AccountDao dao;

    @Before
    public void start() throws Exception {
        app = new BindScreens(host);
        dao = new AccountDao(app.activity);
    }

    private static Account account(String name, String id) {
        return BindScreens.account(name, id, "13800138000");
    }

    private static ApiResult<SNInfo> bindReply(int code, boolean withToken) {
        ApiResult<SNInfo> result = new ApiResult<SNInfo>(code, "");
        if (withToken) {
            result.setData(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson("{\"sn\":\"2400000001\",\"time\":" + System.currentTimeMillis()
                    + ",\"pass\":\"00112233445566778899aabbccddeeff\",\"rand\":\"ffeeddccbbaa99887766554433221100\"}", SNInfo.class));
        }
        return result;
    }

    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        for (Account a : dao.queryAll()) {
            names.add(a.getUserName());
        }
        Collections.sort(names);
        return names;
    }

    private BindTokenHandler handler(int bindType) {
        Fragment page = app.activity.getCurrentPage();
        return new BindTokenHandler(page, new EditText(app.activity), dao, bindType, new Button(app.activity));
    }

    @Test
    public void bindResultBranches() throws Exception {
        String failed = app.activity.getString(R.string.bindAccountFailed);
        // a failed code, or a reply with no token on a phone without one: nothing is stored
        assertFalse(handler(1).handleBindResult(dao, account("daniel", "1"), null, bindReply(-1, true)));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertFalse(handler(1).handleBindResult(dao, account("daniel", "1"), null, bindReply(0, false)));
        assertFalse(handler(1).handleBindResult(null, account("daniel", "1"), null, bindReply(0, true)));
        assertFalse(TokenStorage.hasToken(app.activity));
        assertTrue(dao.queryAll().isEmpty());

        // first bind: the token and the account are saved; type 1 ends on the token tab
        assertTrue(handler(1).handleBindResult(dao, account("daniel", "1"), null, bindReply(0, true)));
        assertEquals("2400000001", TokenStorage.getSerialNumber(app.activity));
        assertFalse(AppPreferences.isFirstTempToken(app.activity));
        assertEquals(app.activity.getString(R.string.bindAccountSuccess), ShadowToast.getTextOfLatestToast());
        app.await(TokenFragment.class);

        // a new token while one is stored is refused; a second account on the stored token is kept
        assertFalse(handler(1).handleBindResult(dao, account("evelyn", "2"), "2400000001", bindReply(0, true)));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertTrue(handler(2).handleBindResult(dao, account("evelyn", "2"), "2400000001", bindReply(0, false)));
        assertEquals(Arrays.asList("daniel", "evelyn"), storedNames());
        // type 2 goes on to the account selection of the scan job
        app.await(SelectAccountFragment.class);
    }

    @Test
    public void theOperationLogKeepsNoAuthTokenInClear() throws Exception {
        Account daniel = account("daniel", "1");
        daniel.setToken("5f2b9c7e4d1a");
        dao.add(daniel);
        OperationLogger.getInstance(app.activity).logBindServerSuccess("daniel", "5f2b9c7e4d1a");
        String log = new String(Files.readAllBytes(new File(app.activity.getFilesDir(), "operationLog.txt").toPath()), "UTF-8");
        assertTrue(log, log.contains("logBindServerSuccess - userName:[daniel]  result:5f2b****1a"));
        assertFalse(log, log.contains("5f2b9c7e4d1a"));
    }

    @Test
    public void syncAppliesTheServersDifference() throws Exception {
        Context context = app.activity;
        List<Account> local = Arrays.asList(account("daniel", "1"), account("evelyn", "2"));
        // nothing on either side: no change
        assertFalse(AccountSync.syncAccounts(context, null, new ArrayList<Account>()));
        // nothing here yet: the server's list is taken
        assertTrue(AccountSync.syncAccounts(context, null, local));
        assertEquals(Arrays.asList("daniel", "evelyn"), storedNames());
        // the same list: no change
        assertFalse(AccountSync.syncAccounts(context, dao.queryAll(), local));
        // one removed on the server, one added there
        assertTrue(AccountSync.syncAccounts(context, dao.queryAll(),
                Arrays.asList(account("evelyn", "2"), account("carol1", "3"))));
        assertEquals(Arrays.asList("carol1", "evelyn"), storedNames());
    }

    /** Counts the send button's releases, as BindPhoneFragment unlocks its inputs on them. */
    private int released;

    private VerifyCodeSender sender(Activity activity, Button button) {
        Fragment fragment = new Fragment();
        activity.getFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        return new VerifyCodeSender(fragment, button, new VerifyCodeSender.ButtonStateListener() {
            @Override
            public void onSendFinished(Button b) {
                released++;
            }
        });
    }

    @Test
    public void codeSenderCountsDownAndReleasesOnFailure() throws Exception {
        // a plain activity, and the token page's clock stopped: the count runs alone
        TestHost.stopTokenClock();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Button button = new Button(activity);
        Account daniel = BindScreens.account("daniel", "10004", "13800138004");

        sender(activity, button).sendVerifyCode(activity, daniel, 60);
        await(() -> !button.isEnabled());
        assertEquals(activity.getString(R.string.verifyCodeSendSuccessTips), ShadowToast.getTextOfLatestToast());
        assertTrue(host.server.smsCode("daniel") != null);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(button.isEnabled());
        assertTrue(button.getText().toString(), button.getText().toString().matches("(29|30)秒后重新获取"));
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(button.isEnabled());
        assertEquals(activity.getString(R.string.getSignCode), button.getText().toString());
        assertEquals(1, released);

        // the server refuses: its message shows and the button is released at once
        final Button refused = new Button(activity);
        sender(activity, refused).sendVerifyCode(activity, account("nobody", "9"), 60);
        await(() -> released == 2);
        assertEquals("账号不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isEnabled());

        // no network: nothing is sent, the tip shows and the button is released
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        String lastCode = host.server.smsCode("daniel");
        sender(activity, new Button(activity)).sendVerifyCode(activity, daniel, 60);
        assertEquals(3, released);
        assertEquals(activity.getString(R.string.net_error_tips), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertEquals(lastCode, host.server.smsCode("daniel"));
    }
}
