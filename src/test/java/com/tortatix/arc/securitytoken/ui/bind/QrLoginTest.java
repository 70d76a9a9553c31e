/*
 * Robolectric tests of logging in on another device by scanning a QR code. They bind a user on the
 * server, open ActivityMain, and walk the scan page: camera permission, a hand-made surface
 * creation and synthetic preview frames from QrLogin. Then come account selection, the password
 * check and the confirm page. Other tests cover the camera freed and reopened across tabs, a login
 * key fetched again at submit, QR code parsing, a denied camera, a confirm refused after a minute,
 * and the server's answers for an unknown token and for an account not bound to this token.
 */
package com.tortatix.arc.securitytoken.ui.bind;

import static com.tortatix.arc.securitytoken.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.QRCodeContent;
import com.tortatix.arc.securitytoken.bean.Token;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.util.RsaEncryptor;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.ui.system.FragmentSysFooter;
import com.tortatix.arc.securitytoken.ui.token.TokenFragment;

import com.google.gson.Gson;
import com.google.zxing.client.android.camera.CameraManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class QrLoginTest {
    @Rule
    public final TestHost host = new TestHost();
    /**
     * Each test builds its own ActivityMain after binding, since the app reads the stored account
     * at start.
     */
    private ActivityMain activity;

    @Before
    public void setUp() throws Exception {
        // The camera must be registered before any activity opens the scan page.
        QrLogin.start();
    }

    private BaseSystemFragment page() {
        return activity.getCurrentPage();
    }

    private void awaitPage(final Class<?> type) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Stricter than merely present: the page must also be resumed and visible, since
                // some pages only start work, such as the camera, when shown.
                return type.isInstance(page()) && page().isResumed() && page().isVisible();
            }
        });
    }

    /** Opens the scan page from the token tab and answers the camera permission. */
    private ScanCodeFragment openScanner(boolean grant) throws Exception {
        // Tapping the scan icon shows an explanation dialog first; its positive button leads to
        // the permission request.
        activity.findViewById(R.id.scanCodeImageView).performClick();
        ShadowLooper.idleMainLooper();
        ScanCodeFragment scan = (ScanCodeFragment) page();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Checks that CAMERA was actually requested before the result is faked.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        if (grant) {
            // Granting in the shadow application makes later permission checks succeed, matching
            // the grant result passed next.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // Robolectric never answers a permission request, so the result is delivered to the
        // activity by hand.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        return scan;
    }

    private static void surfaceCreated(ScanCodeFragment scan) {
        // The scan page puts its SurfaceView first in the container, and Robolectric never creates
        // the surface, so its callbacks are called directly to start the camera.
        SurfaceView surface = (SurfaceView) ((ViewGroup) scan.getView().findViewById(R.id.container)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    private void clickFirstAccount() throws Exception {
        final ListView list = (ListView) page().getView().findViewById(R.id.bindAccountListView);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // The row view is taken from the adapter and clicked directly, so no layout is needed.
        list.getAdapter().getView(0, null, list).performClick();
    }

    /** The product name comes from the stand-in (getProductName), later from the cache. */
    private void assertProductShown() throws Exception {
        final TextView product = (TextView) page().getView().findViewById(R.id.productNameTextView);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The product name appears only after the page's request answers, so the test
                // waits for the text.
                return "Arc Passport".equals(product.getText().toString());
            }
        });
    }

    @Test
    public void scanChooseTheAccountAndConfirmTheLogin() throws Exception {
        Account alice = QrLogin.bind(host, "alice");
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(page() instanceof TokenFragment);

        ScanCodeFragment scan = openScanner(true);
        surfaceCreated(scan);
        // A code that is not a login address must be rejected with a toast while the scanner stays
        // on the page.
        QrLogin.showToCamera(scan, "https://example.org/not-a-login?productid=1");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.qrCodeNotValid).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Runs a second of delayed main-looper work before the next frame is shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        QrLogin.showToCamera(scan, QrLogin.LOGIN_CODE);
        awaitPage(SelectAccountFragment.class);

        clickFirstAccount();
        awaitPage(VerifyAccountFragment.class);
        // the login key must have come back before the password can be encrypted
        TestHost.settle();
        ((EditText) page().getView().findViewById(R.id.passwordEditText)).setText("alice123");
        // The password goes through the account check; on success the account keeps a token, as
        // the next assertion shows.
        page().getView().findViewById(R.id.toNextBtn).performClick();
        awaitPage(LoginVerificationFragment.class);
        assertTrue(new AccountDao(activity).queryAll().get(0).hasToken());
        assertProductShown();

        // cancel goes back to scanning; the account now has its token and goes straight on
        page().getView().findViewById(R.id.cancelLoginBtn).performClick();
        awaitPage(ScanCodeFragment.class);
        scan = (ScanCodeFragment) page();
        surfaceCreated(scan);
        QrLogin.showToCamera(scan, QrLogin.LOGIN_CODE);
        awaitPage(SelectAccountFragment.class);
        clickFirstAccount();
        // With a token stored, selecting the account skips the password page and goes straight to
        // confirmation.
        awaitPage(LoginVerificationFragment.class);
        assertProductShown();
        // Masked as first letter, one star per hidden letter, last letter: five letters give a,
        // three stars and e.
        assertEquals("a***e", ((TextView) page().getView().findViewById(R.id.accountNameTextView)).getText().toString());

        page().getView().findViewById(R.id.sureLoginBtn).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return page() instanceof TokenFragment && page().isVisible();
            }
        });
        View tip = page().getView().findViewById(R.id.verify_success_tip);
        // Back on the token page, the success tip has exactly one animation.
        assertEquals(1, shadowOf(tip).getAnimations().size());
    }

    @Test
    public void aHiddenScannerFreesTheCameraAndScansAgainWhenShown() throws Exception {
        QrLogin.bind(host, "alice");
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        ScanCodeFragment scan = openScanner(true);
        surfaceCreated(scan);
        // Keeps the manager so its state can be checked after the page is hidden.
        CameraManager camera = scan.getCameraManager();
        activity.switchToTab(FragmentSysFooter.TabId.AccountFragment);
        ShadowLooper.idleMainLooper();
        // Switching to another tab must release the camera.
        assertFalse(camera.isOpen());

        activity.switchToTab(FragmentSysFooter.TabId.TokenFragment);
        ShadowLooper.idleMainLooper();
        // No new surfaceCreated is called here, so a decoded frame shows that the scanner
        // restarted on its own when shown again.
        QrLogin.showToCamera(scan, QrLogin.LOGIN_CODE);
        awaitPage(SelectAccountFragment.class);
    }

    @Test
    public void aLoginKeyThatDidNotComeIsFetchedAgainAtSubmit() throws Exception {
        Account alice = QrLogin.bind(host, "alice");
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        int port = Integer.parseInt(host.server.url().replaceAll(".*:", ""));
        // The server is down before the verify page opens, so that page's key request fails.
        host.server.stop();
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_account", alice);
        bundle.putParcelable("key_qr_code_content", QRCodeContent.parse(QrLogin.LOGIN_CODE));
        // Opens the verify page directly, with the same bundle keys SelectAccountFragment uses.
        activity.showPage(VerifyAccountFragment.class, bundle);
        awaitPage(VerifyAccountFragment.class);
        TestHost.settle();
        // The server is back on the same port before submitting, with the page still holding no
        // key.
        host.server = new StandInServer().start(port);
        ((EditText) page().getView().findViewById(R.id.passwordEditText)).setText("alice123");
        // the first submit fetches the key, the next one logs in with it
        page().getView().findViewById(R.id.toNextBtn).performClick();
        TestHost.settle();
        page().getView().findViewById(R.id.toNextBtn).performClick();
        awaitPage(LoginVerificationFragment.class);
    }

    @Test
    public void onlyTheLoginAddressWithAProductIsALoginCode() {
        QRCodeContent login = QRCodeContent.parse(QrLogin.LOGIN_CODE);
        assertTrue(login.isLoginQrCode());
        assertEquals("1", login.getProductId());
        assertEquals("s42", login.getParams().get("session"));
        // An empty productid, a changed host, a missing productid and plain text are all rejected
        // as login codes.
        assertFalse(QRCodeContent.parse(QrLogin.LOGIN_CODE.replace("productid=1", "productid=")).isLoginQrCode());
        assertFalse(QRCodeContent.parse(QrLogin.LOGIN_CODE.replace("passport", "evil")).isLoginQrCode());
        assertFalse(QRCodeContent.parse("https://passport.vendor.example/api/mobiletoken.do?method=qrcodeLogin").isLoginQrCode());
        assertFalse(QRCodeContent.parse("plain text").isLoginQrCode());
    }

    @Test
    public void aDeniedCameraShowsTheCameraTip() throws Exception {
        QrLogin.bind(host, "alice");
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        ScanCodeFragment scan = openScanner(false);
        // the system asks no more: the permanently-denied tip, whose button hands the denial on
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second dialog is the tip shown when the permission can no longer be requested; its
        // button leads to the toast.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.cameraExceptionTips), ShadowToast.getTextOfLatestToast());
        // With no permission, the container never gets a SurfaceView, so no camera is started.
        assertFalse(((ViewGroup) scan.getView().findViewById(R.id.container)).getChildAt(0) instanceof SurfaceView);
    }

    /** Opens the confirm page for the account and the scanned login code, as SelectAccountFragment does. */
    private void confirmPage(Account account) throws Exception {
        // Each call builds a new activity, so one test can open the confirm page for two accounts
        // in turn.
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_account", account);
        bundle.putParcelable("key_qr_code_content", QRCodeContent.parse(QrLogin.LOGIN_CODE));
        activity.showPage(LoginVerificationFragment.class, bundle);
        awaitPage(LoginVerificationFragment.class);
        assertProductShown();
    }

    @Test
    public void aConfirmAfterOneMinuteIsRefused() throws Exception {
        confirmPage(QrLogin.bind(host, "alice"));
        // the minute passes at once (idling through it would draw every frame)
        ShadowSystemClock.advanceBy(1, TimeUnit.MINUTES);
        ShadowLooper.idleMainLooper();
        page().getView().findViewById(R.id.sureLoginBtn).performClick();
        // The refusal is decided locally at the click, so the toast is read at once before the
        // page returns to scanning.
        assertEquals(activity.getString(R.string.loginTimeOutPleaseRelogin), ShadowToast.getTextOfLatestToast());
        awaitPage(ScanCodeFragment.class);
    }

    @Test
    public void anExpiredTokenAsksForThePasswordAndAnUnboundAccountToasts() throws Exception {
        // -201: a token the stand-in never issued (or no longer knows)
        Account alice = QrLogin.bind(host, "alice");
        alice.setToken("expired");
        // Writes the token the server does not know to the database, so the confirm page sends
        // that one.
        new AccountDao(RuntimeEnvironment.getApplication()).update(alice);
        confirmPage(alice);
        page().getView().findViewById(R.id.sureLoginBtn).performClick();
        awaitPage(VerifyAccountFragment.class);
        assertEquals(activity.getString(R.string.reVerifyAccountPasswordTips), ShadowToast.getTextOfLatestToast());
        // The rejected token is cleared from the stored row.
        assertFalse(new AccountDao(activity).queryAll().get(0).hasToken());

        // -202: bob's password gives a token, but bob is not bound to this device's token
        final NetController net = NetController.getInstance(activity);
        // A login key, then a password encrypted with it, get a real token for a user who is not
        // bound to this token.
        final String key = QrLogin.ok(new QrLogin.Request<String>() {
            public void send(ApiRequest.ApiCallback<String> callback) {
                net.getLoginKey(activity, NetController.CancelType.CANCEL_LOADING, callback);
            }
        });
        Token token = QrLogin.ok(new QrLogin.Request<Token>() {
            public void send(ApiRequest.ApiCallback<Token> callback) {
                net.mobileLoginForToken(activity, NetController.CancelType.CANCEL_LOADING, "bob",
                        RsaEncryptor.encryptWithPublicKey(activity, "bob12345", key), callback);
            }
        });
        // This account is built only in memory with plain Gson and never stored.
        Account bob = new Gson().fromJson("{\"username\":\"bob\",\"userid\":\"10002\"}", Account.class);
        bob.setToken(token.getToken());
        confirmPage(bob);
        page().getView().findViewById(R.id.sureLoginBtn).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.accountNotBindToThisTokenTips).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the not-bound toast, the confirm page stays open.
        assertTrue(page() instanceof LoginVerificationFragment);
    }
}
