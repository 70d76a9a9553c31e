/*
 * Lets the user clear the stored gesture lock after proving account ownership with a six-character
 * SMS code. The account and host flag arrive in a bundle through onSysAction or onVerifyPrepared.
 * The view shows the masked phone number, lets the user request a code through VerifyCodeSender
 * and enables submit only for a complete code. Submit asks NetController to check the code, and on
 * result code 0 a non-cancelable dialog appears; confirming it wipes the gesture settings and
 * leaves the page on whichever host holds it. onPause cancels the check request and any pending
 * code send.
 */
package com.tortatix.arc.securitytoken.ui.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.tortatix.arc.securitytoken.util.GestureSettings;
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.util.TouchableSpan;
import com.tortatix.arc.securitytoken.util.VerifyCodeSender;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.RequestType;
import com.tortatix.arc.securitytoken.ui.account.VerifyAccountFragment;
import com.tortatix.arc.securitytoken.ui.common.ActivityGestureVerify;
import com.tortatix.arc.securitytoken.ui.common.FragmentWebView;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.ui.system.FragmentSysFooter;
import com.tortatix.arc.securitytoken.view.SecurityTokenDialog;
import com.tortatix.arc.securitytoken.view.SysTitleLayout;

/**
 * Resets the gesture lock with an SMS verify code. It can sit in two hosts: ActivityGestureVerify
 * when verifyTodoWhat is 2, otherwise AbstractActivitySys. Every navigation call picks its host by
 * that same test.
 */
public class ResetGestureByVerifyCodeFragment extends BaseSystemFragment implements View.OnClickListener, TouchableSpan.ClickListener, ActivityGestureVerify.GestureVerifyCallback, SysTitleLayout.OnRightTextClickListener {
    /**
     * ViewInjector fills the annotated views in onCreateView, and they stay null until then, so
     * view work must not run before it.
     */
    @ViewInject(value = R.id.systitle)
    private SysTitleLayout titleLayout;
    @ViewInject(value = R.id.verifyPhoneTipsTextView)
    private TextView verifyPhoneTips;
    @ViewInject(value = R.id.verifyCodeEditText)
    private EditText verifyCodeEdit;
    @ViewInject(value = R.id.sendVerifyCodeBtn)
    private Button sendCodeButton;
    @ViewInject(value = R.id.submitBtn)
    private Button submitButton;
    /**
     * Created in initViews with the send button; cancelled in onPause and detached in onDestroy.
     */
    private VerifyCodeSender verifyCodeSender;
    /**
     * Null until a bundle supplies it; the submit paths check for null, but updateTipsText does
     * not.
     */
    private Account account = null;
    /**
     * Stays -1 until a bundle from onSysAction or onVerifyPrepared sets it, so any value other
     * than 2 takes the AbstractActivitySys path.
     */
    private int verifyTodoWhat = -1;
    /**
     * Kept so onDetach can dismiss the reset dialog if it is still showing.
     */
    SecurityTokenDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_reset_gesture_by_verifycode, container, false);
        // Injection must come before initViews, which uses every injected view.
        ViewInjector.injectView(this, contentView);
        initViews();
        return contentView;
    }

    private void initViews() {
        verifyCodeSender = new VerifyCodeSender(this, sendCodeButton, null);
        sendCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // Submit starts disabled; the text watcher enables it only once the code is exactly six
        // characters.
        submitButton.setEnabled(false);
        titleLayout.setRightTextClickListener(this);

        // Only afterTextChanged does work, recomputing the submit state after every edit, whether
        // typed, pasted or deleted.
        verifyCodeEdit.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitEnabled();
            }
        });
        verifyCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The Done key submits under the same conditions as the button: a complete code
                // and a known account. Otherwise it returns false and the editor handles the key
                // as usual.
                if (actionId == EditorInfo.IME_ACTION_DONE && isCodeComplete() && account != null) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        verifyCodeEdit.setFocusable(true);
        verifyCodeEdit.requestFocus();
        // When a bundle arrived before the fragment was attached, onSysAction and onVerifyPrepared
        // skipped the tips text, so it is built here from the stored account.
        updateTipsText();
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener, so the view id chooses the action.
        switch (view.getId()) {
            case R.id.sendVerifyCodeBtn:
                sendVerifyCode();
                break;
            case R.id.submitBtn:
                // Submit does nothing without an account, because the request needs its user name
                // and phone.
                if (account == null) {
                    return;
                }
                submit();
                break;
        }
    }

    private void submit() {
        // Disabled while the request runs to block double submission. It is re-enabled in
        // onSuccess, in onFailure, or when the dismiss listener reports type 3.
        submitButton.setEnabled(false);
        // The code is trimmed before sending, matching the length check, so " 123456 " is sent as
        // "123456".
        NetController.getInstance(getActivity()).checkVerifyCode(getActivity(), NetController.CancelType.CANCEL_REQUEST_AND_LOADING, account.getUserName(), verifyCodeEdit.getText().toString().trim(), account.getDisplayPhoneNumber(), new ApiRequest.ApiCallback<Object>() {
            @Override
            public void onSuccess(ApiResult<Object> result) {
                // The reply can arrive after the fragment has left its activity, so no view or
                // activity work is done then.
                if (getActivity() == null) {
                    return;
                }
                submitButton.setEnabled(true);
                // Any reply re-enables submit, but only code 0 moves on; another code leaves the
                // user on the page to retry.
                if (result.getCode() == 0) {
                    // After a successful unlock no new code can be requested; the dialog is the
                    // only way on.
                    sendCodeButton.setEnabled(false);
                    // The dialog leads to finishReset, so the stored gesture is cleared only after
                    // the user confirms.
                    showResetDialog();
                }
            }

            @Override
            public void onFailure(ApiResult<Object> result) {
                if (getActivity() == null) {
                    return;
                }
                // Submit is re-enabled even when the failure carries no result, so the user can
                // retry.
                submitButton.setEnabled(true);
                // A failure may carry no result, in which case no toast is shown.
                if (result != null) {
                    ToastManager.getInstance(getActivity()).showNetError(result);
                }
            }
        }, new NetController.RequestDismissListener() {

            @Override
            public void onResult(int type) {
                // Other dismiss types leave submit as the callbacks set it.
                if (type == 3){
                    submitButton.setEnabled(true);
                }
            }
        });
    }

    private void showResetDialog() {
        dialog = SecurityTokenDialog.newInstance(getString(R.string.gesture_has_been_reset_title),
                getString(R.string.gesture_has_been_reset), SecurityTokenDialog.TypeOfDialog.TypeOfOnlyOneBtnDialog);
        dialog.setOnDialogClickListener(new SecurityTokenDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                finishReset();
            }

            @Override
            public void onCancel() {
            }
        });
        // Not cancelable, so leaving it means pressing the single button, which always runs
        // finishReset.
        dialog.setCancelable(false);
        // Shown through the activity's platform fragment manager under the tag "ResetGesture".
        dialog.show(getActivity().getFragmentManager(), "ResetGesture");
    }

    /**
     * Reached only from the dialog's confirm button, after a code-0 reply.
     */
    private void finishReset() {
        // Gesture settings are cleared before navigating away, on either host.
        GestureSettings.resetGestureSettings(getActivity());
        // 2: this page is hosted by ActivityGestureVerify
        if (verifyTodoWhat == 2) {
            ((ActivityGestureVerify) getActivity()).finishReset();
        } else {
            // In the AbstractActivitySys host, the page only switches back to SettingFragment when
            // the settings tab is current.
            FragmentSysFooter.TabId currentTab = ((AbstractActivitySys) getActivity()).getCurrentTab();
            if (currentTab == FragmentSysFooter.TabId.SettingFragment) {
                ((AbstractActivitySys) getActivity()).switchTab(currentTab, SettingFragment.class, null, false);
            }

        }
    }

    private void sendVerifyCode() {
        // Recomputes the submit state from the code field before a new send begins.
        updateSubmitEnabled();
        verifyCodeSender.sendVerifyCode(getActivity(), account, 60);
    }

    private void updateSubmitEnabled() {
        // Runs after each edit and before each code send, so the button tracks the field.
        if (isCodeComplete()) {
            // setEnabled is called only when the state actually changes.
            if (!submitButton.isEnabled()) {
                submitButton.setEnabled(true);
            }
        } else {
            if (submitButton.isEnabled()) {
                submitButton.setEnabled(false);
            }
        }
    }

    private boolean isCodeComplete() {
        // Example: "  123456" trims to six characters and counts, while "12345" or "1234567" does
        // not.
        String code = verifyCodeEdit.getText().toString().trim();
        // Surrounding spaces are ignored; a code counts only at exactly six characters, no more
        // and no fewer.
        return code != null && code.length() == 6;
    }

    /**
     * Reads account, so account must be set before this runs.
     */
    private void updateTipsText() {
        // account must be non-null here. The phone shown is the same display number that submit
        // sends with the check request.
        String phone = account.getDisplayPhoneNumber();
        // Only the masked form is shown, and its length drives the span offsets below.
        String displayPhone = StringUtils.maskAccountDisplay(phone);
        // span offsets shift with the length of the masked phone number
        int gap = 9 - displayPhone.length();

        // The red span starts at 15 and is exactly displayPhone.length() long. The link starts 7
        // characters after the phone and is 6 long. This assumes the format string puts the phone
        // at index 15. For an 11-character masked phone, gap is -2: red covers 15..26 and the link
        // covers 33..39.
        SpannableString sb = new SpannableString(getActivity().getString(R.string.verifyPhoneTips_format, displayPhone));
        sb.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5252")), 15, 24 - gap,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(new TouchableSpan(Color.parseColor("#ffffff"), Color.parseColor("#ffffff"), true,
                        this), 31 - gap, 37 - gap,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        verifyPhoneTips.setText(sb);
        // Without this movement method the TouchableSpan would not receive clicks.
        verifyPhoneTips.setMovementMethod(new TouchableSpan.SpanTouchHandler());
    }

    @Override
    public void onSysAction(AbstractActivitySys container, Bundle bundle) {
        super.onSysAction(container, bundle);
        // The footer is hidden each time this page is shown in the AbstractActivitySys host.
        container.setFooterVisible(false);
        // With no bundle, account and verifyTodoWhat keep their earlier values.
        if (bundle != null) {
            account = bundle.getParcelable("key_account");
            // A bundle without the key gives -1, which sends navigation to the AbstractActivitySys
            // host.
            verifyTodoWhat = bundle.getInt("verify_gesture_todo_what", -1);
            // The tips text touches views, so it is rebuilt only while attached.
            if (getActivity() != null) {
                updateTipsText();
            }
        }
        // Focus is requested on every show, not only when a new bundle arrives, but only while
        // attached.
        if (getActivity() != null) {
            verifyCodeEdit.setFocusable(true);
            verifyCodeEdit.requestFocus();
        }

    }

    @Override
    public void onRightTextClick() {
        // Opens the help page for not receiving a code, in whichever host holds this page.
        Bundle bundle = new Bundle();
        bundle.putInt(FragmentWebView.KEY_TYPE, FragmentWebView.TYPE_CANT_RECEIVE_CODE);
        if (verifyTodoWhat == 2) {
            ((ActivityGestureVerify) getActivity()).startFragment(FragmentWebView.class, bundle);
        } else {
            ((AbstractActivitySys) getActivity()).showPage(FragmentWebView.class, bundle);
        }
    }

    @Override
    public void onSpanClick() {
        Bundle bundle = new Bundle();
        // Passes verifyTodoWhat along so VerifyAccountFragment can use the same host rule.
        bundle.putParcelable("key_account", account);
        bundle.putInt("verify_gesture_todo_what", verifyTodoWhat);
        if (verifyTodoWhat == 2) {
            ((ActivityGestureVerify) getActivity()).startFragment(VerifyAccountFragment.class, bundle);
        } else {
            ((AbstractActivitySys) getActivity()).showPage(VerifyAccountFragment.class, bundle);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detached here so the sender no longer refers to this fragment's views.
        verifyCodeSender.detach();
    }

    @Override
    public Bundle provideBundle(ActivityGestureVerify activity) {
        // Offers no bundle to ActivityGestureVerify; in that host this page receives its data
        // through onVerifyPrepared.
        return null;
    }

    @Override
    public void onVerifyPrepared(ActivityGestureVerify activity, Bundle bundle) {
        // Handles the bundle the same way as onSysAction, without that host's footer and focus
        // changes.
        if (bundle != null) {
            account = bundle.getParcelable("key_account");
            verifyTodoWhat = bundle.getInt("verify_gesture_todo_what", -1);
            if (getActivity() != null) {
                updateTipsText();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // On pause, the CHECK_VERIFY_CODE request is marked finished and any pending code send is
        // cancelled.
        NetController.getInstance(getActivity()).onRequestFinished(RequestType.CHECK_VERIFY_CODE);
        // The null check covers a pause that comes before initViews has created the sender.
        if (verifyCodeSender != null) {
            verifyCodeSender.cancelSendVerifyCode(getActivity());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only a dialog still showing is dismissed when the fragment detaches.
        if (dialog != null){
            if (dialog.isVisible()){
                dialog.dismiss();
            }
        }
    }
}
