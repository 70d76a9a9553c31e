/*
 * Unbinds one account after the user enters a six-character verification code and confirms a
 * warning. The account comes from onSysAction's bundle or from saved state, and the tips text
 * shows its masked user name and phone number with a tappable span that opens
 * VerifyAccountFragment. The send button asks VerifyCodeSender for a code with a countdown of 60.
 * A valid code, entered through submit or Done, opens a two-button dialog whose confirm sends the
 * unbind request. UnbindCallback then removes the account from the database and switches tabs, and
 * it also resets gesture settings and token storage when no account remains.
 */
package com.tortatix.arc.securitytoken.ui.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.RequestType;
import com.tortatix.arc.securitytoken.ui.common.FragmentWebView;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.ui.system.FragmentSysFooter;
import com.tortatix.arc.securitytoken.ui.token.TempTokenFragment;
import com.tortatix.arc.securitytoken.util.AppPreferences;
import com.tortatix.arc.securitytoken.util.GestureSettings;
import com.tortatix.arc.securitytoken.util.KeyboardUtils;
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.util.TouchableSpan;
import com.tortatix.arc.securitytoken.util.VerifyCodeSender;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.view.SecurityTokenDialog;
import com.tortatix.arc.securitytoken.view.SysTitleLayout;

import java.util.List;

/**
 * 解绑定账号
 */
public class UnbindAccountFragment extends BaseSystemFragment
        implements View.OnClickListener
        , TouchableSpan.ClickListener,
        SysTitleLayout.OnRightTextClickListener {
    private static final Logger logger = Logger.getLogger(UnbindAccountFragment.class.getCanonicalName());

    /**
     * The same key is used for incoming page data, for the account passed to
     * VerifyAccountFragment, and for saved state.
     */
    private static final String KEY_ACCOUNT = "key_account";

    @ViewInject(R.id.systitle)
    private SysTitleLayout titleLayout;

    @ViewInject(R.id.unbindTipsTextView)
    private TextView tipsTextView;
    @ViewInject(R.id.sendVerifyCodeBtn)
    private Button sendCodeButton;
    @ViewInject(R.id.submitBtn)
    private Button submitButton;
    @ViewInject(R.id.verifyCodeEditText)
    private EditText verifyCodeEditText;

    private Account account;
    /**
     * Created once in initViews and released in onDestroy; UnbindCallback is given this DAO to
     * remove the account and to query the accounts that remain.
     */
    private AccountDao accountDatabase;
    /**
     * Bound to the current sendCodeButton; it is replaced on every view rebuild and detached in
     * onDestroy.
     */
    private VerifyCodeSender verifyCodeCountdown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView()");
        View view = inflater.inflate(R.layout.fragment_unbind_account, null);

        ViewInjector.injectView(this, view);

        // The restored account, if any, has to be set before initViews reads it.
        restoreAccount(savedInstanceState);
        initViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the page stops the code countdown and tells NetController the UNBIND request is
        // finished.
        if (verifyCodeCountdown != null) {
            verifyCodeCountdown.cancelSendVerifyCode(getActivity());
        }

        NetController.getInstance(getActivity())
                .onRequestFinished(RequestType.UNBIND);
    }

    private void restoreAccount(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Account savedAccount = savedInstanceState.getParcelable(KEY_ACCOUNT);
            if (savedAccount != null) {
                this.account = savedAccount;
            }
        }
    }

    private void initViews() {
        showKeyboard();

        titleLayout.setRightTextClickListener(this);
        sendCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // Submit stays disabled until the code field holds six characters after trimming.
        submitButton.setEnabled(false);
        // Reads account without a null check, so onSysAction or the restored state must have set
        // it before the view is built.
        showMaskedAccount(account.getUserName(), account.getDisplayPhoneNumber());

        // Both objects created here are released in onDestroy, which assumes this view was built.
        // A rebuilt view keeps the DAO and detaches the sender of the old button.
        if (accountDatabase == null) {
            accountDatabase = new AccountDao(getActivity());
        }
        if (verifyCodeCountdown != null) {
            verifyCodeCountdown.detach();
        }
        verifyCodeCountdown = new VerifyCodeSender(this, sendCodeButton, null);
        verifyCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        });
        verifyCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && isVerifyCodeValid()) {
                    onSubmitClicked();
                    return true;
                }

                return false;
            }
        });
    }

    // 按掩码后的长度调整高亮区间的位置
    private void showMaskedAccount(String userName, String phoneNumber) {
        final String maskName = StringUtils.maskSecret(userName);
        // Each padding is how much shorter the masked value is than 10 or 9 characters; a longer
        // masked value gives a negative padding and shifts the spans right.
        final int diffNamePadding = 10 - maskName.length();
        final String maskNumber = StringUtils.maskAccountDisplay(phoneNumber);
        final int diffNumberPadding = 9 - maskNumber.length();

        String text = getActivity().getString(R.string.unbindAccountTips_format, maskName, maskNumber);
        final SpannableString spanText = new SpannableString(text);
        // Example: a masked name of 8 characters and a masked number of 9 give paddings 2 and 0,
        // so this colour span covers 18 to 27 and the touchable span covers 33 to 40.
        spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5252")), 20 - diffNamePadding, 29 - diffNamePadding - diffNumberPadding, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Tapping this span calls onSpanClick on this fragment.
        spanText.setSpan(new TouchableSpan(Color.parseColor("#ffffff"), true, this), 35 - diffNamePadding - diffNumberPadding, 42 - diffNamePadding - diffNumberPadding, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tipsTextView.setText(spanText);
        tipsTextView.setMovementMethod(new TouchableSpan.SpanTouchHandler());
    }

    private void updateSubmitButton() {
        if (isVerifyCodeValid()) {
            if (!submitButton.isEnabled()) {
                submitButton.setEnabled(true);
            }
        } else {
            if (submitButton.isEnabled()) {
                submitButton.setEnabled(false);
            }
        }
    }

    private boolean isVerifyCodeValid() {
        String verifyCode = verifyCodeEditText.getText().toString().trim();
        // Example: " 123456 " trims to six characters and is valid, while "12345" and "1234567"
        // are not; only the length is checked, not whether the characters are digits.
        return verifyCode != null && verifyCode.length() == 6;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendVerifyCodeBtn:
                onSendCodeClicked();
                break;
            case R.id.submitBtn:
                onSubmitClicked();
                break;
        }
    }

    private void onSendCodeClicked() {
        updateSubmitButton();
        // Requests a code for this account, passing 60 as the countdown length to
        // VerifyCodeSender.
        verifyCodeCountdown.sendVerifyCode(getActivity(), account, 60);
    }

    private void onSubmitClicked() {
        // Only blankness is checked here; the six-character rule is applied through the button
        // state and the Done handler.
        if (StringUtils.isBlank(verifyCodeEditText.getText().toString())) {
            ToastManager.getInstance(getActivity()).showToast(R.string.verifyCodeEmptyTips);
        } else {
            showUnbindWarning();
        }
    }

    private void showUnbindWarning() {
        // Disabled while the dialog is open so that a second dialog cannot be opened; either
        // dialog button enables it again.
        submitButton.setEnabled(false);
        SecurityTokenDialog dialog = SecurityTokenDialog.newInstance(getString(R.string.tip),
                getString(R.string.unbindAccountWarningUserTips), SecurityTokenDialog.TypeOfDialog.TypeOfTwoBtnsDialog);
        dialog.setOnDialogClickListener(new SecurityTokenDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                submitButton.setEnabled(true);
                // The fragment may have been detached while the dialog was open, and then no
                // request is sent.
                if (getActivity() != null) {
                    String verifyCode = verifyCodeEditText.getText().toString().trim();
                    requestUnbind(verifyCode);
                }
            }

            @Override
            public void onCancel() {
                submitButton.setEnabled(true);
            }
        });
        // Not cancelable, so the only ways out are the two buttons, and each of them enables
        // submit again.
        dialog.setCancelable(false);
        dialog.show(getActivity().getFragmentManager(), "UnBindAccount");
    }

    private void requestUnbind(String verifyCode) {
        // The callback receives the DAO and the account instance held by this fragment at the
        // moment of the request.
        NetController.getInstance(getActivity()).unbindAccount(getActivity()
                , NetController.CancelType.CANCEL_REQUEST_AND_LOADING
                , account.getUserName(), account.getDisplayPhoneNumber(), verifyCode,
                new UnbindCallback(getActivity(), accountDatabase, account));
    }

    @Override
    public void onSpanClick() {
        // Passes the current account to VerifyAccountFragment under the same key that this page
        // reads its data from.
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ACCOUNT, account);
        ((AbstractActivitySys) getActivity()).showPage(VerifyAccountFragment.class, bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both created in initViews during onCreateView.
        verifyCodeCountdown.detach();
        accountDatabase.release();
    }

    @Override
    public void onSysAction(AbstractActivitySys sysUi, Bundle data) {
        super.onSysAction(sysUi, data);

        // The keyboard is shown again each time the page is shown, not only on the first build.
        showKeyboard();

        logger.debug("needRefreshPart()");

        if (data != null) {
            this.account = data.getParcelable(KEY_ACCOUNT);

            // Without an attached activity only the account is stored; initViews renders the tips
            // from it later.
            if (getActivity() != null) {
                showMaskedAccount(account.getUserName(), account.getDisplayPhoneNumber());
            }
        } else {
            logger.debug(" has no bundle!");
        }

        // Hides the system footer while this page is shown.
        sysUi.setFooterVisible(false);
    }

    @Override
    public void onRightTextClick() {
        Bundle args = new Bundle();
        // key_type selects which content FragmentWebView shows, here the cannot-receive-code page.
        args.putInt("key_type", FragmentWebView.TYPE_CANT_RECEIVE_CODE);
        ((AbstractActivitySys) getActivity()).showPage(FragmentWebView.class, args);
    }

    private void showKeyboard() {
        if (getActivity() != null && verifyCodeEditText != null) {
            KeyboardUtils.showKeyboardDelayed(getActivity(), verifyCodeEditText);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(KEY_ACCOUNT, account);
    }

    /**
     * Uses the activity, DAO and account captured at request time rather than the fragment's
     * fields; both handlers drop the activity and context after running, so each instance handles
     * one response.
     */
    private class UnbindCallback implements ApiRequest.ApiCallback<Object> {
        private Activity activity;
        private Context context;
        private AccountDao accountDatabase;
        private Account account;

        private UnbindCallback(Activity activity, AccountDao accountDatabase, Account account) {
            this.activity = activity;
            // The application context is used for toasts and storage calls.
            this.context = activity.getApplicationContext();
            this.accountDatabase = accountDatabase;
            this.account = account;
        }

        @Override
        public void onSuccess(ApiResult<Object> result) {
            // Only code 0 counts as unbound; any other code in a success response just logs an
            // error and leaves the database unchanged.
            if (result.getCode() == 0) {
                accountDatabase.remove(account);
                ToastManager.getInstance(context).showToast(R.string.unbindSuccessTips);
                List<Account> accounts = accountDatabase.queryAll();
                // A null list is treated the same as an empty one.
                boolean hasAccountLeft = accounts != null && accounts.size() > 0;
                if (hasAccountLeft) {
                    // The tab switch is skipped if the activity is finishing, but the database
                    // removal above has already happened either way.
                    if (!activity.isFinishing()) {
                        ((AbstractActivitySys) activity).switchTab(FragmentSysFooter.TabId.AccountFragment, BindAccountFragment.class, null, false);
                    }
                } else {
                    // With no accounts left, the gesture settings, the stored token and the
                    // first-temp-token flag are reset before the token tab is switched to
                    // TempTokenFragment.
                    GestureSettings.resetGestureSettings(activity);
                    TokenStorage.clear(context);
                    AppPreferences.setFirstTempToken(context, true);
                    if (!activity.isFinishing()) {
                        ((AbstractActivitySys) activity).switchTab(FragmentSysFooter.TabId.AccountFragment, BindAccountFragment.class, null, false);
                        ((AbstractActivitySys) activity).switchTab(FragmentSysFooter.TabId.TokenFragment, TempTokenFragment.class, null, false);
                    }
                }
            } else {
                logger.error("unbind success???");
            }

            activity = null;
            context = null;
        }

        @Override
        public void onFailure(ApiResult<Object> result) {
            // The error toast is built from the failed result.
            ToastManager.getInstance(context).showNetError(result);

            activity = null;
            context = null;
        }
    }
}
