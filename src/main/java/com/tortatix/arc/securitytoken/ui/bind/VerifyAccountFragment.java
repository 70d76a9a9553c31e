/*
 * Asks for an account's password to obtain a new token before a QR-code login. The account and QR
 * content are set in onSysAction before onCreateView, and initViews reads the account immediately.
 * An RSA login key is fetched when the view is created. submit encrypts the password with that key
 * and calls mobileLoginForToken. On success the new token is saved through AccountDao, and
 * LoginVerificationFragment opens with the same bundle keys. The next button is enabled only while
 * the text passes isPasswordValid.
 */
package com.tortatix.arc.securitytoken.ui.bind;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.QRCodeContent;
import com.tortatix.arc.securitytoken.bean.Token;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.RequestType;
import com.tortatix.arc.securitytoken.net.ApiRequest.ApiCallback;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.RsaEncryptor;
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.util.ToastUtils;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;

public class VerifyAccountFragment extends BaseSystemFragment implements View.OnClickListener {
    private static final Logger logger = Logger.getLogger("FragmentAccountVerifyForToken");
    @ViewInject(R.id.inputPwdLabelTextView)
    private TextView inputPwdLabelTextView;
    @ViewInject(R.id.passwordEditText)
    private EditText passwordEditText;
    @ViewInject(R.id.toNextBtn)
    private Button toNextButton;

    private Account account;
    private QRCodeContent qrCodeContent;
    /**
     * Filled by each isPasswordValid call with the current text of the field.
     */
    private String password;
    /**
     * Set by a successful fetchLoginKey call. While it is null, submit fetches the key instead of
     * logging in.
     */
    private String loginKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account_verify_for_token, null);
        ViewInjector.injectView(this, rootView);
        initViews();
        toNextButton.setOnClickListener(this);
        // The key is fetched when the view is created. loginKey stays null until that request
        // succeeds, and submit asks again while it is null.
        fetchLoginKey();

        return rootView;
    }

    private void initViews() {
        // The label shows the masked user name, so account must already be set at this point.
        inputPwdLabelTextView.setText(String.format(getString(R.string.pleaseInputPwd_format), StringUtils.maskSecret(account.getUserName())));

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button state is checked again after every edit.
                updateNextButton();
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits from the keyboard only when the action is Done and the password is
                // valid. Returning false lets the default handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE && isPasswordValid()) {
                    submit();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onSysAction(AbstractActivitySys sys, Bundle bundle) {
        super.onSysAction(sys, bundle);
        sys.setFooterVisible(false);
        if (bundle != null) {
            // These keys match the ones LoginVerificationFragment uses in both directions.
            account = bundle.getParcelable("key_account");
            qrCodeContent = bundle.getParcelable("key_qr_code_content");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toNextBtn:
                submit();
                break;
        }
    }

    private void submit() {
        // Without the login key the password cannot be encrypted: it is fetched again, and the next
        // submit goes on.
        if (loginKey == null) {
            fetchLoginKey();
            return;
        }
        // Both inputs come from fields: password from the last isPasswordValid call, loginKey from
        // fetchLoginKey.
        NetController.getInstance(getActivity()).mobileLoginForToken(getActivity(), NetController.CancelType.CANCEL_REQUEST_AND_LOADING, account.getUserName(), RsaEncryptor.encryptWithPublicKey(getActivity(), password, loginKey), new ApiCallback<Token>() {
            @Override
            public void onSuccess(ApiResult<Token> apiResult) {
                if (getActivity() != null) {
                    Token tokenBean = apiResult.getData();
                    // The token is stored and saved before the next screen opens, because that
                    // screen's confirmLogin sends it.
                    account.setToken(tokenBean.getToken());
                    logger.error("token updated for account");
                    AccountDao accountDao = new AccountDao(getActivity());
                    accountDao.update(account);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("key_account", account);
                    bundle.putParcelable("key_qr_code_content", qrCodeContent);
                    ((AbstractActivitySys) getActivity()).showPage(LoginVerificationFragment.class, bundle);
                } else {
                    logger.error("getAcitivity() is null!");
                }
            }

            @Override
            public void onFailure(ApiResult<Object> apiResult) {
                if (getActivity() != null) {
                    // Picks the message: a network error gives the network text; code -202 gives
                    // the not-bound text; code -100 shows the server's own message; any other code
                    // shows the unknown-error text. For example, code -100 with message "m" shows
                    // "m".
                    String errorTip = apiResult.isNetworkError() ? getString(R.string.net_error_tips) : (apiResult.getCode() == -202 ? getString(R.string.accountNotBindToThisTokenTips) : (apiResult.getCode() == -100 ? apiResult.getMessage() : getString(R.string.unknownErrorTips)));
                    ToastUtils.showShortToast(getActivity(), errorTip);
                }
            }
        });
    }

    private void fetchLoginKey() {
        NetController.getInstance(getActivity()).getLoginKey(getActivity(), NetController.CancelType.CANCEL_REQUEST_AND_LOADING, new ApiCallback<String>() {
            @Override
            public void onSuccess(ApiResult<String> apiResult) {
                // A null result is ignored and loginKey keeps its previous value.
                if (getActivity() != null && apiResult != null) {
                    // If the data is null, loginKey stays null, so the next submit fetches the key
                    // again.
                    loginKey = apiResult.getData();
                }

            }

            @Override
            public void onFailure(ApiResult<Object> apiResult) {
                if (getActivity() != null) {
                    // Same choice of message as in submit.
                    String errorTip = apiResult.isNetworkError() ? getString(R.string.net_error_tips) : (apiResult.getCode() == -202 ? getString(R.string.accountNotBindToThisTokenTips) : (apiResult.getCode() == -100 ? apiResult.getMessage() : getString(R.string.unknownErrorTips)));
                    ToastUtils.showShortToast(getActivity(), errorTip);
                }

            }
        });
    }

    private void updateNextButton() {
        if (isPasswordValid()) {
            // setEnabled is called only when the state actually changes.
            if (!toNextButton.isEnabled()) {
                toNextButton.setEnabled(true);
            }
        } else if (toNextButton.isEnabled()) {
            toNextButton.setEnabled(false);
        }

    }

    private boolean isPasswordValid() {
        // Besides checking, this stores the text in password, which submit encrypts.
        password = passwordEditText.getText().toString();
        // Valid means non-blank and at least 6 characters long. For example, "abc12" fails on
        // length and "abc123" passes.
        return !StringUtils.isBlank(password) && password.length() >= 6;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The token request is reported to NetController as finished when the fragment pauses.
        NetController.getInstance(getActivity()).onRequestFinished(RequestType.MOBILE_LOGIN_FOR_TOKEN);
    }
}
