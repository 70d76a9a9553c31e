/*
 * Shows the QR-code login confirmation for one account: the masked account name, the current time
 * and the product name. The account and QR content arrive through onSysAction, which must run
 * before onCreateView, because initViews throws if either one is missing. The product name comes
 * from a local cache or, failing that, from a network request, and the main content stays hidden
 * until it loads. A one-minute timer sets timedOut; after that, confirming returns to the scan
 * screen instead of calling the server. On a successful confirmation the app switches to
 * TokenFragment. Error code -201 clears the stored token and sends the user to
 * VerifyAccountFragment, which comes back here once a new token is obtained.
 */
package com.tortatix.arc.securitytoken.ui.bind;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.QRCodeContent;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.RequestType;
import com.tortatix.arc.securitytoken.net.ApiRequest.ApiCallback;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.ui.token.TokenFragment;
import com.tortatix.arc.securitytoken.util.GestureSettings;
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LoginVerificationFragment extends BaseSystemFragment implements View.OnClickListener {
    private static final Logger logger = Logger.getLogger("FragmentLoginVerification");
    @ViewInject(R.id.mainContentLayout)
    private RelativeLayout mainContentLayout;
    @ViewInject(R.id.accountNameTextView)
    private TextView accountNameTextView;
    @ViewInject(R.id.loginTimeTextView)
    private TextView loginTimeTextView;
    @ViewInject(R.id.productNameTextView)
    private TextView productNameTextView;
    @ViewInject(R.id.sureLoginBtn)
    private Button sureLoginBtn;
    @ViewInject(R.id.cancelLoginBtn)
    private Button cancelLoginBtn;
    @ViewInject(R.id.loadErrorTips)
    private ImageView loadErrorTips;

    /**
     * Created in onCreateView. It is used only to save the account after its token is cleared.
     */
    private AccountDao accountDao;
    /**
     * Set from the bundle in onSysAction. Read by initViews, confirmLogin and the -201 handling.
     */
    private Account account;
    private QRCodeContent qrCodeContent;
    /**
     * Written only by the countdown timer and read by confirmLogin. Nothing in this class resets
     * it.
     */
    private boolean timedOut = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_verification, null);
        ViewInjector.injectView(this, view);
        accountDao = new AccountDao(getActivity());
        // Needs account and qrCodeContent to be set already, otherwise it throws
        // IllegalArgumentException.
        initViews();

        return view;
    }

    @Override
    public boolean isSysReady() {
        return super.isSysReady();
    }

    @Override
    public void onSysAction(AbstractActivitySys sys, Bundle bundle) {
        super.onSysAction(sys, bundle);
        sys.setFooterVisible(false);
        if (bundle != null) {
            account = bundle.getParcelable("key_account");
            qrCodeContent = bundle.getParcelable("key_qr_code_content");
        }
    }

    @Override
    public Bundle getSysExtras() {
        return super.getSysExtras();
    }

    private void initViews() {
        if (account != null && qrCodeContent != null) {
            String maskAccountName = StringUtils.maskSecret(account.getUserName());

            // A blank nickname shows only the masked name; otherwise the nickname is appended in
            // parentheses and styled as a hint.
            if (StringUtils.isBlank(account.getLocalNickName())) {
                accountNameTextView.setText(maskAccountName);
            } else {
                String accountName = maskAccountName + "(" + account.getLocalNickName() + ")";
                accountNameTextView.setText(StringUtils.buildHintSpannable(getActivity(), accountName, 17));
            }

            // The time shown is the device time at which the screen was built, formatted with the
            // pattern from resources.
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.loginTime_format));
            loginTimeTextView.setText(simpleDateFormat.format(date));
            loadProductName();
            sureLoginBtn.setOnClickListener(this);
            cancelLoginBtn.setOnClickListener(this);
            loadErrorTips.setOnClickListener(this);
            // After one minute the login request counts as timed out
            new CountDownTimer(TimeUnit.MINUTES.toMillis(1L), TimeUnit.MINUTES.toMillis(1L)) {
                // The flag is set only while the fragment is still attached to an activity.
                @Override
                public void onFinish() {
                    if (getActivity() != null) {
                        timedOut = true;
                    }
                }

                // The tick interval equals the total duration, so only onFinish does any work.
                @Override
                public void onTick(long millisUntilFinished) {
                }
            }.start();
        } else {
            throw new IllegalArgumentException("account or qrCodeContent is null! can't initial FragmentLoginVerification !");
        }
    }

    private void loadProductName() {
        // The cache is keyed by product id.
        String productName = GestureSettings.getCachedProductName(getActivity(), qrCodeContent.getProductId());
        if (StringUtils.isBlank(productName)) {
            // A blank cached name triggers a request. On success the name is cached and this
            // method runs again, now finding the cached value.
            requestProductName(qrCodeContent.getProductId());
        } else {
            productNameTextView.setText(productName);
        }

    }

    private void requestProductName(final String productId) {
        // The content stays hidden until the product name arrives.
        loadErrorTips.setVisibility(View.GONE);
        mainContentLayout.setVisibility(View.GONE);
        // Each callback checks getActivity() because the response can arrive after the fragment
        // has been detached.
        NetController.getInstance(getActivity()).getProductName(getActivity(), NetController.CancelType.CANCEL_LOADING, productId, new ApiCallback<String>() {
            @Override
            public void onSuccess(ApiResult<String> apiResult) {
                if (getActivity() != null) {
                    loadErrorTips.setVisibility(View.GONE);
                    mainContentLayout.setVisibility(View.VISIBLE);
                    String productName = apiResult.getData();
                    logger.error("productName=" + productName);
                    GestureSettings.cacheProductName(getActivity(), productId, productName);
                    // Runs the cache lookup again, so the text view is filled from the value just
                    // stored.
                    loadProductName();
                }

            }

            @Override
            public void onFailure(ApiResult<Object> apiResult) {
                if (getActivity() != null) {
                    // The error image replaces the content; tapping it retries through onClick.
                    mainContentLayout.setVisibility(View.GONE);
                    loadErrorTips.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    private void confirmLogin() {
        // Once the timer has fired, no request is sent.
        if (!timedOut) {
            // The request sends the stored token along with the QR content; that token is the one
            // VerifyAccountFragment saves after a password check.
            NetController.getInstance(getActivity()).verifyQrCodeLogin(getActivity(), NetController.CancelType.CANCEL_REQUEST_AND_LOADING, account.getUserId(), account.getDisplayPhoneNumber(), qrCodeContent, account.getToken(), new ApiCallback<Object>() {
                @Override
                public void onSuccess(ApiResult<Object> apiResult) {
                    if (getActivity() != null) {
                        Bundle bundle = new Bundle();
                        // Tells TokenFragment to show its verification tip.
                        bundle.putBoolean("key_verify_tip", true);
                        ((AbstractActivitySys) getActivity()).switchPage(TokenFragment.class, bundle, false);
                    }

                }

                @Override
                public void onFailure(ApiResult<Object> apiResult) {
                    if (getActivity() != null) {
                        // Code -201: the token is cleared and saved, and the password screen opens
                        // with the same account and QR content. That screen returns here after
                        // storing a new token.
                        if (apiResult.getCode() == -201) {
                            ToastManager.getInstance(getActivity()).showToast(R.string.reVerifyAccountPasswordTips);
                            account.setToken("");
                            accountDao.update(account);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("key_account", account);
                            bundle.putParcelable("key_qr_code_content", qrCodeContent);
                            ((AbstractActivitySys) getActivity()).showPage(VerifyAccountFragment.class, bundle);
                        } else if (apiResult.getCode() == -202) {
                            // Code -202 only shows a message, and the user stays on this screen.
                            ToastManager.getInstance(getActivity()).showToast(R.string.accountNotBindToThisTokenTips);
                        } else {
                            ToastManager.getInstance(getActivity()).showNetError(apiResult);
                        }
                    }

                }
            });
        } else {
            // The login has timed out, so the user is sent back to scanning.
            ToastManager.getInstance(getActivity()).showToast(R.string.loginTimeOutPleaseRelogin);
            goBack();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelLoginBtn:
                goBack();
                break;
            case R.id.loadErrorTips:
                requestProductName(qrCodeContent.getProductId());
                break;
            case R.id.sureLoginBtn:
                // This is the last case, so no break is needed.
                confirmLogin();
        }

    }

    private void goBack() {
        ((AbstractActivitySys) getActivity()).switchPage(ScanCodeFragment.class, null, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both request types this screen starts are reported to NetController as finished when the
        // fragment pauses.
        NetController.getInstance(getActivity()).onRequestFinished(RequestType.GET_PRODUCT_NAME_BY_PRODUCT_ID);
        NetController.getInstance(getActivity()).onRequestFinished(RequestType.VERIFY_QR_CODE_LOGIN);
    }
}
