/*
 * Signs a user in with a passport name and password, then opens either phone verification or phone
 * binding. A submit runs login, then startCaptchaValidation, which checks the input, rejects
 * accounts already in accountList, and needs the nonce from fetchNonce. An init request then
 * returns challenge data for the captcha. The captcha listener built in initCaptcha sends the
 * login with the stored userName and the password encrypted with that nonce. A successful login
 * opens VerifyPhoneFragment when the account has a phone number and BindPhoneFragment otherwise,
 * passing the account and operationType.
 */
package com.tortatix.arc.securitytoken.ui.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.RequestType;
import com.tortatix.arc.securitytoken.ui.common.FragmentWebView;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.RsaEncryptor;
import com.tortatix.arc.securitytoken.util.SnDialogHelper;
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.util.ToastUtils;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.captcha.AbsCaptchaActionListener;
import com.tortatix.captcha.CaptchaConfig;
import com.tortatix.captcha.CaptchaManager;

import java.util.ArrayList;

/**
 * Handles clicks for the submit button and the policy text.
 */
public class LoginFragment extends BaseSystemFragment implements View.OnClickListener {

    @ViewInject(value = R.id.tortatixPassPortEditText)
    private EditText passportEdit;
    @ViewInject(value = R.id.passwordEditText)
    private EditText passwordEdit;
    @ViewInject(value = R.id.submitBtn)
    private Button submitBtn;
    @ViewInject(value = R.id.policyCheckBox)
    private CheckBox policyCheckBox;
    @ViewInject(value = R.id.policyTipsTextView)
    private TextView policyTipsTextView;

    /**
     * Created in initCaptcha each time the view is created, and released in
     * onDestroyView.
     */
    private CaptchaManager captchaManager;
    /**
     * Filled asynchronously by fetchNonce and used to encrypt the password once the captcha
     * passes. Still null at submit, it is fetched again.
     */
    private String nonce;
    /**
     * Accounts already held. isAccountBound compares typed names against their user names, and a
     * null or empty list disables that check.
     */
    private ArrayList<Account> accountList;
    /**
     * Taken from onSysAction args and forwarded unchanged to the next page under
     * key_operation_type. It is also written in onSaveInstanceState.
     */
    private int operationType;
    /**
     * Captured in startCaptchaValidation just before the init request. The later captcha callback
     * logs in with these values, not with the current field text.
     */
    private String password;
    private String userName;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        ViewInjector.injectView(this, v);
        // Restores the account list, the only saved value read back here.
        restoreState(savedInstanceState);
        initViews();
        // The nonce request starts as soon as the view exists, so it is usually ready at the first
        // submit. The captcha manager is built right after and must exist before an init callback
        // calls startValidate.
        fetchNonce();
        initCaptcha();

        return v;
    }

    @Override
    public void onDestroyView() {
        // Unlike BindPhoneFragment, which releases its helpers in onDestroy, this releases the
        // captcha per view.
        super.onDestroyView();
        // Releases the captcha manager and clears the reference. initCaptcha builds a
        // new one when the view is recreated.
        if (null != captchaManager) {
            captchaManager.release();
            captchaManager = null;
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            // Only the account list is read back, and a missing list leaves the field unchanged.
            ArrayList<Account> savedAccountList = savedInstanceState.getParcelableArrayList("key_account_list");
            if (null != savedAccountList) {
                accountList = savedAccountList;
            }
        }
    }

    /**
     * The listener wired here completes the login. startCaptchaValidation's init callback passes
     * challenge data to startValidate, and onSuccess receives the captcha's token and validate
     * strings.
     */
    private void initCaptcha() {
        CaptchaConfig.Builder configBuilder = new CaptchaConfig.Builder();
        configBuilder.setAppId("YOUR_CAPTCHA_APP_ID");

        captchaManager = new CaptchaManager();
        captchaManager.initParams(getActivity(), configBuilder.build(), new AbsCaptchaActionListener() {
            @Override
            public void onSuccess(String token, String validate) {
                // The password is encrypted here with the nonce, which was non-null when
                // startCaptchaValidation sent the init request. The token and validate strings go
                // along with the trimmed userName.
                NetController.getInstance(getActivity())
                        .login(getActivity(),
                                NetController.CancelType.CANCEL_REQUEST_AND_LOADING,
                                userName,
                                RsaEncryptor.encryptWithPublicKey(getActivity(), password, nonce),
                                token, validate, new ApiRequest.ApiCallback<Account>() {
                                    @Override
                                    public void onSuccess(ApiResult<Account> apiResult) {
                                        // Nothing happens once the fragment is detached. Codes 0
                                        // and 1 both move on with the returned account, and any
                                        // other code in a success result shows no message.
                                        if (getActivity() != null) {
                                            if (apiResult.getCode() == 0) {
                                                navigateToNextPage(apiResult.getData());
                                            } else if (apiResult.getCode() == 1) {
                                                navigateToNextPage(apiResult.getData());
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(ApiResult<Object> apiResult) {
                                        if (getActivity() != null) {
                                            String errorMessage;
                                            // A network error gets the network tip, code -100
                                            // shows the server's own message, and anything else
                                            // shows the generic error.
                                            if (apiResult.isNetworkError()) {
                                                errorMessage = getString(R.string.net_error_tips);
                                            } else if (apiResult.getCode() == -100) {
                                                errorMessage = apiResult.getMessage();
                                            }else {
                                                errorMessage = getString(R.string.unknownErrorTips);
                                            }
                                            ToastManager.getInstance(getActivity()).showToast(errorMessage);
                                        }
                                    }
                                });
            }

            @Override
            public void onFailed(int errorCode, String message) {
                // Every captcha failure shows the generic error, whatever its errorCode or
                // message.
                ToastManager.getInstance(getActivity()).showToast(R.string.unknownErrorTips);
            }
        });
    }

    private void initViews() {
        // Every edit to either field re-evaluates the login button.
        passportEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
            }
        });

        submitBtn.setOnClickListener(this);
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done logs in only when isInputValid passes. Otherwise it returns false and the
                // keyboard handles the action.
                if (actionId == EditorInfo.IME_ACTION_DONE && isInputValid()) {
                    login();
                    return true;
                }
                return false;
            }
        });

        // Checked before its listener is attached, so this call does not touch the button. The
        // policy only blocks login if the user unchecks it.
        policyCheckBox.setChecked(true);
        policyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLoginButton();
            }
        });

        policyTipsTextView.setOnClickListener(this);
        // Needed because no listener fired during setup. With empty fields this leaves the button
        // disabled.
        updateLoginButton();
    }

    /**
     * Calls setEnabled only when the state actually changes.
     */
    private void updateLoginButton() {
        if (isInputValid()) {
            if (!submitBtn.isEnabled())
                submitBtn.setEnabled(true);
        } else {
            if (submitBtn.isEnabled())
                submitBtn.setEnabled(false);
        }
    }

    /**
     * Both raw strings must be non-blank and at least 6 characters long, and the policy must be
     * checked. For example, "abc123" with "pass12" passes, while "abc12" fails on length.
     */
    private boolean isInputValid() {
        String passportId = passportEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        if (StringUtils.isBlank(passportId)
                || passportId.length() < 6
                || StringUtils.isBlank(password)
                || password.length() < 6
                || !policyCheckBox.isChecked()) {
            return false;
        }

        return true;
    }

    @Override
    public Bundle getSysExtras() {
        // Offers the host activity no extras.
        return null;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id: the policy text opens the policy page, and the submit button logs
        // in.
        switch (v.getId()) {
            case R.id.policyTipsTextView:
                openUserPolicyPage();
                break;
            case R.id.submitBtn:
                login();
                break;
            default:
                break;
        }
    }

    /**
     * Uses the raw field texts, with no trimming.
     */
    private void login() {
        final String inputPassport = passportEdit.getText().toString();
        final String inputPassword = passwordEdit.getText().toString();

        // When the helper returns true, the submit ends here, with no captcha and no network
        // request.
        if (SnDialogHelper.showSnIfCodesMatch(getActivity(), inputPassport, inputPassword)) {
            return;
        }

        startCaptchaValidation(inputPassport, inputPassword);
    }

    /**
     * Checks run in order: blank input, then an already-held account, then a missing nonce. The
     * first two show a toast, and the third only starts a new fetch.
     */
    private void startCaptchaValidation(String inputPassport, String inputPassword) {
        if (!validateCredentials(inputPassport, inputPassword)) {
            return;
        }

        if (isAccountBound(inputPassport)) {
            ToastManager.getInstance(getActivity()).showToast(R.string.hasBindAccount);
            return;
        }

        // Without the login nonce the password cannot be encrypted: it is fetched again, and the
        // next submit goes on.
        if (null == nonce) {
            fetchNonce();
            return;
        }

        // Only the name is trimmed, so " alice " is sent as "alice" while the password stays
        // exactly as typed.
        userName = inputPassport.trim();
        password = inputPassword;

        NetController.getInstance(getActivity())
                .init(getActivity(),
                        NetController.CancelType.CANCEL_REQUEST_AND_LOADING,
                        new ApiRequest.ApiCallback<String>() {
                            @Override
                            public void onSuccess(ApiResult<String> apiResult) {
                                if (getActivity() == null) {
                                    return;
                                }

                                // Code 0 delivers the challenge data that starts the captcha. The
                                // listener built in initCaptcha then continues the
                                // login.
                                if (apiResult.getCode() == 0) {
                                    captchaManager.startValidate(apiResult.getData());
                                } else {
                                    String errorMessage;
                                    // Any non-zero code ends the attempt without a captcha,
                                    // showing the server's message for -100 and the generic error
                                    // otherwise.
                                    if (apiResult.getCode() == -100) {
                                        errorMessage = apiResult.getMessage();
                                    }else {
                                        errorMessage = getString(R.string.unknownErrorTips);
                                    }
                                    ToastManager.getInstance(getActivity()).showToast(errorMessage);
                                }
                            }

                            @Override
                            public void onFailure(ApiResult<Object> apiResult) {
                                // Same mapping as the login failure: the network tip, then the
                                // -100 server message, then the generic error.
                                if (getActivity() != null) {
                                    String errorMessage;
                                    if (apiResult.isNetworkError()) {
                                        errorMessage = getString(R.string.net_error_tips);
                                    } else if (apiResult.getCode() == -100) {
                                        errorMessage = apiResult.getMessage();
                                    }else {
                                        errorMessage = getString(R.string.unknownErrorTips);
                                    }
                                    ToastManager.getInstance(getActivity()).showToast(errorMessage);
                                }
                            }
                        });
    }

    /**
     * Requests the login key that the captcha listener later uses to encrypt the password. Each
     * call overwrites nonce with the latest data.
     */
    private void fetchNonce() {
        NetController.getInstance(getActivity())
                .getLoginKey(getActivity(),
                        NetController.CancelType.CANCEL_REQUEST_AND_LOADING,
                        new ApiRequest.ApiCallback<String>() {
                            @Override
                            public void onSuccess(ApiResult<String> apiResult) {
                                if (getActivity() == null) {
                                    return;
                                }
                                // A success whose data is null still leaves nonce null, so the
                                // next submit fetches it again instead of logging in.
                                if (apiResult != null) {
                                    nonce = apiResult.getData();
                                }
                            }

                            @Override
                            public void onFailure(ApiResult<Object> apiResult) {
                                if (getActivity() != null) {
                                    String errorMessage;
                                    // Unlike the other handlers, this one maps -202 to its own tip
                                    // and shows the message through ToastUtils as a short toast.
                                    if (apiResult.isNetworkError()) {
                                        errorMessage = getString(R.string.net_error_tips);
                                    } else if (apiResult.getCode() == -202) {
                                        errorMessage = getString(R.string.accountNotBindToThisTokenTips);
                                    } else if (apiResult.getCode() == -100) {
                                        errorMessage = apiResult.getMessage();
                                    }else {
                                        errorMessage = getString(R.string.unknownErrorTips);
                                    }

                                    ToastUtils.showShortToast(getActivity(), errorMessage);
                                }
                            }
                        });
    }

    private void openUserPolicyPage() {
        Bundle bundle = new Bundle();
        // Opens the web page of type TYPE_USER_POLICY, which requires the host activity to be an
        // AbstractActivitySys.
        bundle.putInt("key_type", FragmentWebView.TYPE_USER_POLICY);
        ((AbstractActivitySys) getActivity()).showPage(FragmentWebView.class, bundle);
    }

    /**
     * Checks blankness only, name first. The length and policy rules live in isInputValid, which
     * gates the button and the Done key.
     */
    private boolean validateCredentials(String passport, String password) {
        if (StringUtils.isBlank(passport)) {
            ToastManager.getInstance(getActivity()).showToast(R.string.userNameEmptyTips);
            return false;
        }
        if (StringUtils.isBlank(password)) {
            ToastManager.getInstance(getActivity()).showToast(R.string.pwdEmptyTips);
            return false;
        }
        return true;
    }

    /**
     * Each stored user name must exactly equal the trimmed input, case included. For example, a
     * stored "alice" matches " alice " but not "Alice".
     */
    private boolean isAccountBound(String tortatixAccount) {
        if (null == accountList || accountList.size() == 0) {
            return false;
        }

        for (Account account : accountList) {
            String boundAccount = account.getUserName();
            if (boundAccount.equals(tortatixAccount.trim())) {
                return true;
            }
        }
        return false;
    }

    private void navigateToNextPage(Account apiAccount) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_account", apiAccount);
        bundle.putInt("key_operation_type", operationType);
        // An account with a phone number goes to VerifyPhoneFragment, and one without goes to
        // BindPhoneFragment. Both get the key_account and key_operation_type keys that
        // BindPhoneFragment.onSysAction reads.
        Class<? extends BaseSystemFragment> clazz = apiAccount.hasPhoneNumber() ?
                VerifyPhoneFragment.class : BindPhoneFragment.class;
        ((AbstractActivitySys) getActivity()).showPage(clazz, bundle);
    }

    @Override
    public void onSysAction(AbstractActivitySys rootActivity, Bundle args) {
        super.onSysAction(rootActivity, args);
        // Hides the footer before reading args. operationType is taken whenever args exist,
        // defaulting to 0, but the list only replaces the field when it is non-empty.
        rootActivity.setFooterVisible(false);
        if (null != args) {
            ArrayList<Account> savedAccountList = args.getParcelableArrayList("key_account_list");
            operationType = args.getInt("key_operation_type");
            if (null != savedAccountList && savedAccountList.size() > 0) {
                accountList = savedAccountList;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the operation type and the account list, and a null list is written as null.
        outState.putInt("key_operation_type", operationType);
        outState.putParcelableArrayList("key_account_list", accountList);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the INIT and LOGIN request types as finished when the page pauses, and leaves
        // the nonce request alone.
        NetController.getInstance(getActivity()).onRequestFinished(RequestType.INIT);
        NetController.getInstance(getActivity()).onRequestFinished(RequestType.LOGIN);
        Log.e("TAG", "Loginfragment onPause()");
    }
}
