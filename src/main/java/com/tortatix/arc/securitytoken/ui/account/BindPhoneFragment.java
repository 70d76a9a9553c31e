/*
 * Lets a user attach a phone number to an account and confirm it with a verification code. The
 * country-code and phone fields control the send button, and requestVerifyCode starts a
 * VerifyCodeSender countdown that locks those fields until the sender calls onSendFinished. A
 * valid number plus a six-character code enables submission, which hands a clone of the account to
 * BindTokenHandler. The account and operationType arrive through onSysAction, are saved in
 * onSaveInstanceState, and are restored in onCreateView before initViews builds the handler. The
 * codeSent flag is shared by requestVerifyCode, onSendFinished and the text watchers, so edits
 * during a countdown leave the buttons alone.
 */
package com.tortatix.arc.securitytoken.ui.account;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.ui.common.FragmentWebView;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.AccountValidator;
import com.tortatix.arc.securitytoken.util.BindTokenHandler;
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.util.VerifyCodeSender;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.util.ViewUtils;
import com.tortatix.arc.securitytoken.view.SysTitleLayout;

/**
 * Acts as the click listener for both buttons, as the ButtonStateListener that VerifyCodeSender
 * calls when a send ends, and as the title bar's right-text listener.
 */
public class BindPhoneFragment extends BaseSystemFragment implements View.OnClickListener, VerifyCodeSender.ButtonStateListener, SysTitleLayout.OnRightTextClickListener {

    private final static Logger logger = Logger.getLogger(BindPhoneFragment.class.getCanonicalName());

    @ViewInject(value = R.id.systitle)
    private SysTitleLayout titleLayout;

    @ViewInject(value = R.id.countryCodeEditText)
    private EditText countryCodeEdit;
    @ViewInject(value = R.id.phoneNumberEditText)
    private EditText phoneNumberEdit;
    @ViewInject(value = R.id.verifyCodeEditText)
    private EditText verifyCodeEdit;
    @ViewInject(value = R.id.sendVerifyCodeBtn)
    private Button sendVerifyCodeBtn;
    @ViewInject(value = R.id.submitBtn)
    private Button submitBtn;
    @ViewInject(value = R.id.bindPhoneImageView)
    private ImageView bindPhoneImageView;

    /**
     * Rebuilt on every initViews after the previous instance is detached, and detached again in
     * onDestroy.
     */
    private VerifyCodeSender verifyCodeTimer;
    /**
     * Takes operationType at construction, so it only sees the value set before initViews runs.
     */
    private BindTokenHandler phoneBinder;
    /**
     * Created once per fragment instance even when the view is rebuilt, and released in onDestroy.
     */
    private AccountDao accountDao;

    /**
     * Set from the opening page's arguments or from saved state. requestVerifyCode writes the
     * formatted number into this object, while submitBind works on a clone of it.
     */
    private Account account;
    private int operationType;

    /**
     * True from a successful requestVerifyCode until onSendFinished. While it is true, the
     * country-code and phone watchers skip their button updates.
     */
    private boolean codeSent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bind_phone, null);
        ViewInjector.injectView(this, v);

        // Must run before initViews, which passes operationType to BindTokenHandler
        // when it is constructed. Restoring afterwards would leave the handler with the default 0.
        restoreState(savedInstanceState);
        initViews();
        return v;
    }

    /**
     * With no bundle, as on first creation, the values set by onSysAction stand. With a bundle,
     * operationType is always overwritten, with 0 if the key is absent, but a null saved account
     * leaves the field unchanged.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            Account savedAccount = savedInstanceState.getParcelable("key_account");
            operationType = savedInstanceState.getInt("key_operation_type");
            if (null != savedAccount) {
                account = savedAccount;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null checks cover a pause before initViews has created the sender or the binder.
        // Both cancellations are made against the current activity.
        if (null != verifyCodeTimer)
            verifyCodeTimer.cancelSendVerifyCode(getActivity());
        if (null != phoneBinder)
            phoneBinder.cancelBindRequest(getActivity());
    }

    private void initViews() {
        // A rebuilt view keeps the DAO and detaches the sender of the old button.
        if (accountDao == null) {
            accountDao = new AccountDao(this.getActivity().getApplicationContext());
        }
        // A new handler is built for each view, bound to the current code field and submit button.
        phoneBinder = new BindTokenHandler(this, verifyCodeEdit, accountDao, operationType, submitBtn);
        // Both buttons start disabled, and only the watchers below enable them as the fields
        // become valid.
        sendVerifyCodeBtn.setEnabled(false);
        submitBtn.setEnabled(false);
        sendVerifyCodeBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        titleLayout.setRightTextClickListener(this);

        if (verifyCodeTimer != null) {
            verifyCodeTimer.detach();
        }
        verifyCodeTimer = new VerifyCodeSender(this, sendVerifyCodeBtn, this);

        phoneNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skipped while a code is out, so edits during the countdown never re-enable the
                // send button from here.
                if (!codeSent) {
                    // Enable send authCode and bind phone if all fields valid
                    updateSendCodeButton();
                    updateSubmitButton();
                }
            }
        });

        phoneNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next on the phone field moves focus to the code field, and returning true
                // consumes the action.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    verifyCodeEdit.requestFocus();
                    return true;
                }
                return false;
            }
        });
        phoneNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining or losing focus only swaps the illustration between its focused and
                // normal drawables.
                if (hasFocus) {
                    bindPhoneImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bind_phone_focused));
                } else {
                    bindPhoneImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bind_phone_normal));
                }
            }
        });

        verifyCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the submit state depends on the code field, so the send button is not
                // re-evaluated here.
                updateSubmitButton();
            }
        });

        verifyCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done submits only when the whole form is valid. Otherwise it returns false and
                // the keyboard handles the action as usual.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isFormValid()) {
                        submitBind();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        countryCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next on the country field moves focus to the phone field.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    phoneNumberEdit.requestFocus();
                    return true;
                }
                return false;
            }
        });

        countryCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!codeSent) {
                    // Enable send authCode and bind phone if all fields valid
                    updateSendCodeButton();
                    updateSubmitButton();
                }
            }
        });

        countryCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On leaving the field, blank text is replaced with 86. An unsupported non-blank
                // code only shows a toast and is kept as typed. setText also fires the country
                // watcher, which re-evaluates both buttons unless a code is out.
                if (!hasFocus) {
                    String countryCode = countryCodeEdit.getText().toString();
                    if (StringUtils.isBlank(countryCode)) {
                        countryCodeEdit.setText("86");
                    } else if (!AccountValidator.isSupportedCountryCode(countryCode)) {
                        ToastManager.getInstance(getActivity()).showToast(R.string.cantSupportYourCountryCodeTips);
                    }
                    bindPhoneImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bind_phone_normal));

                } else {
                    bindPhoneImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bind_phone_focused));
                }
            }
        });
    }

    /**
     * Reads the untrimmed texts, while isFormValid trims them first, so stray spaces can give the
     * two checks different answers.
     */
    private void updateSendCodeButton() {
        String countryCode = countryCodeEdit.getText().toString();
        String phoneNumber = phoneNumberEdit.getText().toString();
        if (StringUtils.isValidAccount(countryCode, phoneNumber)) {
            sendVerifyCodeBtn.setEnabled(true);
        } else {
            sendVerifyCodeBtn.setEnabled(false);
        }
    }

    /**
     * Calls setEnabled only when the state actually changes.
     */
    private void updateSubmitButton() {
        if (isFormValid()) {
            if (!submitBtn.isEnabled())
                submitBtn.setEnabled(true);
        } else {
            if (submitBtn.isEnabled())
                submitBtn.setEnabled(false);
        }
    }

    /**
     * The country code and number must pass StringUtils.isValidAccount after trimming, and the
     * trimmed code must be exactly six characters. For example, " 123456 " counts, while "12345"
     * and "1234567" do not.
     */
    private boolean isFormValid() {
        String countryCode = countryCodeEdit.getText().toString().trim();
        String phoneNumber = phoneNumberEdit.getText().toString().trim();
        String verifyCode = verifyCodeEdit.getText().toString().trim();
        return StringUtils.isValidAccount(countryCode, phoneNumber)
                && null != verifyCode && verifyCode.length() == 6;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id: the send button asks for a code, and the submit button binds.
        switch (v.getId()) {
            case R.id.sendVerifyCodeBtn:
                requestVerifyCode();
                break;
            case R.id.submitBtn:
                submitBind();
                break;
            default:
                break;
        }
    }

    private void submitBind() {
        // Works on a clone, so the number formatted for this submit never changes the account
        // field. The second argument passes the account's own hasSn() result to the binder.
        final Account submitAccount = (Account)account.clone();
        submitAccount.setPhoneNumber(
                AccountValidator.formatPhoneNumber(countryCodeEdit.getText().toString(),
                        phoneNumberEdit.getText().toString()));
        phoneBinder.bindAccount(submitAccount, submitAccount.hasSn());
    }

    /**
     * A validation failure shows a toast and returns before anything changes, leaving codeSent
     * false.
     */
    private void requestVerifyCode() {
        final String countryCode = countryCodeEdit.getText().toString();
        final String phoneNumber = phoneNumberEdit.getText().toString();

        if (!validateInputs(countryCode, phoneNumber)) {
            return;
        }

        // Unlike submitBind, this stores the formatted number in the account field itself, which
        // is the object handed to the sender.
        account.setPhoneNumber(AccountValidator.formatPhoneNumber(countryCode, phoneNumber));
        // Runs before codeSent is raised, because the watchers stop updating the buttons once it
        // is true.
        updateSubmitButton();
        codeSent = true;
        // Lock the phone inputs while the verify code countdown runs
        ViewUtils.setInputEnabled(phoneNumberEdit, false);
        ViewUtils.setInputEnabled(countryCodeEdit, false, 4);
        // Starts the countdown with a length argument of 60 for this account.
        verifyCodeTimer.sendVerifyCode(getActivity(), account, 60);
    }

    @Override
    public void onSendFinished(Button btn) {
        // Clears codeSent and unlocks both fields with the same arguments used to lock them in
        // requestVerifyCode.
        codeSent = false;
        ViewUtils.setInputEnabled(phoneNumberEdit, true);
        ViewUtils.setInputEnabled(countryCodeEdit, true, 4);
    }

    /**
     * A blank number gets its own toast before the combined country and number check, and only the
     * first failing check reports.
     */
    private boolean validateInputs(String countryCode, String phonennumber) {
        if (StringUtils.isBlank(phonennumber)) {
            ToastManager.getInstance(getActivity()).showToast(R.string.phoneNumberEmptyTips);
            return false;
        }
        if (!StringUtils.isValidAccount(countryCode, phonennumber)) {
            ToastManager.getInstance(getActivity()).showToast(R.string.phoneNumberNotValidTips);
            return false;
        }
        return true;
    }

    @Override
    public void onRightTextClick() {
        // Opens the web page of type TYPE_CANT_RECEIVE_CODE, which requires the host activity to
        // be an AbstractActivitySys.
        Bundle bundle = new Bundle();
        bundle.putInt("key_type", FragmentWebView.TYPE_CANT_RECEIVE_CODE);
        ((AbstractActivitySys) getActivity()).showPage(FragmentWebView.class, bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the DAO and sender created in initViews without null checks, so onCreateView must
        // have run.
        accountDao.release();
        verifyCodeTimer.detach();
    }

    @Override
    public void onSysAction(AbstractActivitySys rootActivity, Bundle args) {
        // Reads the keys that LoginFragment.navigateToNextPage writes. Unlike restoreState, a
        // missing or null account in args does overwrite the field. The footer is hidden either
        // way.
        super.onSysAction(rootActivity, args);
        if (null != args) {
            account = args.getParcelable("key_account");
            operationType = args.getInt("key_operation_type");
        }
        rootActivity.setFooterVisible(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same two keys that restoreState reads back before initViews.
        outState.putParcelable("key_account", account);
        outState.putInt("key_operation_type", operationType);
    }
}
