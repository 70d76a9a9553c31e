/*
 * Checks a phone number with a six-character code that is sent to it, before an account is bound.
 * The tip text shows the masked number in colour, and a tappable part of it opens a help page, as
 * does the title's right-hand text. VerifyCodeSender sends the code and drives the send button.
 * BindTokenHandler submits the typed code with the account and its hasSn flag. The account and the
 * operation type come from onSysAction or saved state, and both must be set before the view is
 * built.
 */
package com.tortatix.arc.securitytoken.ui.account;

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
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.ui.common.FragmentWebView;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.BindTokenHandler;
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.util.TouchableSpan;
import com.tortatix.arc.securitytoken.util.VerifyCodeSender;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.view.SysTitleLayout;

public class VerifyPhoneFragment extends BaseSystemFragment implements View.OnClickListener,
		TouchableSpan.ClickListener, SysTitleLayout.OnRightTextClickListener {

	private static final Logger LOG = Logger.getLogger(VerifyPhoneFragment.class.getCanonicalName());

	@ViewInject(value = R.id.systitle) private SysTitleLayout titleLayout;
	
	@ViewInject(value = R.id.verifyPhoneTipsTextView) private TextView tipsTextView; 

	@ViewInject(value = R.id.verifyCodeEditText) private EditText verifyCodeEditText;

	@ViewInject(value = R.id.sendVerifyCodeBtn) private Button sendCodeButton;
	
	@ViewInject(value = R.id.submitBtn) private Button submitButton;
	
	/**
	 * Each view build replaces both helpers, because each one is tied to that view's buttons and
	 * edit text.
	 */
	private VerifyCodeSender sendCodeTimer;
	private BindTokenHandler verifyCodeSubmitter;
	private Account account;
	private AccountDao accountStorage;
	/**
	 * Stays 0 until onSysAction or saved state supplies a value.
	 */
	private int operationType;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_verify_phone, null);
		ViewInjector.injectView(this, contentView);
		// Must precede initViews. The int operationType is copied into
		// BindTokenHandler at construction, so a later change in onSysAction does not reach the
		// existing handler.
		restoreState(savedInstanceState);
		initViews();
		return contentView;
	}
	
	/**
	 * Pausing cancels both a pending code send and a pending bind request.
	 */
	@Override public void onPause() {
		super.onPause();
		if (sendCodeTimer != null) {
			sendCodeTimer.cancelSendVerifyCode(getActivity());
		}
		if (verifyCodeSubmitter != null) {
			verifyCodeSubmitter.cancelBindRequest(getActivity());
		}
	}
	
	private void restoreState(Bundle savedInstanceState) {
		LOG.debug("initSaveInstanceState()  savedInstanceState=" + savedInstanceState);
		if (savedInstanceState != null) {
			Account tmpAccount = savedInstanceState.getParcelable("key_account");
			// getInt returns 0 when the key is absent.
			operationType = savedInstanceState.getInt("key_operation_type");
			LOG.debug("initSaveInstanceState()  savedInstanceState.getParcelable(KEY_ACCOUNT) =" + tmpAccount);
			if (tmpAccount != null) {
				this.account = tmpAccount;
			}
		}
	}

	private void initViews() {
		// A rebuilt view keeps the DAO and detaches the sender of the old button.
		if (accountStorage == null) {
			accountStorage = new AccountDao(getActivity().getApplicationContext());
		}
		if (sendCodeTimer != null) {
			sendCodeTimer.detach();
		}
		// A sender left over from an earlier view was detached just above, before this
		// replacement.
		sendCodeTimer = new VerifyCodeSender(this, sendCodeButton, null);
		verifyCodeSubmitter = new BindTokenHandler(this, verifyCodeEditText, accountStorage, operationType, submitButton);
		sendCodeButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		submitButton.setEnabled(false);
		titleLayout.setRightTextClickListener(this);
		verifyCodeEditText.addTextChangedListener(new TextWatcher() {
			
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override public void afterTextChanged(Editable s) {
				updateSubmitState();
			}
		});
		verifyCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (isCodeValid()) {
						// The keyboard's done action submits only when the code is valid.
						// Otherwise false is returned and default handling goes on.
						verifyCodeSubmitter.bindAccount(account, account.hasSn());
						return true;
					}
				}
				return false;
			}
		});
		showPhoneTips();
	}
	
	private void showPhoneTips() {
		LOG.debug("initVerifyPhoneText mAccount=" + account + "; getActivity()=" + getActivity());
		String maskedPhoneStr = StringUtils.maskAccountDisplay(account.getDisplayPhoneNumber());
		int defaultAccountLenth = 9;
		int disPlayedStrLenth = maskedPhoneStr.length();
		// span offsets below assume a masked number of the default length
		int lengthDif = defaultAccountLenth - disPlayedStrLenth;
		SpannableString ss = new SpannableString(getActivity().getString(R.string.verifyPhoneTips_format, maskedPhoneStr));
		// With the default masked length of 9, lengthDif is 0 and the colour covers 15 to 24. With
		// a masked length of 7, lengthDif is 2, the colour covers 15 to 22, and the tappable range
		// moves from 31 to 37 to 29 to 35.
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5252")), 15, 24 - lengthDif, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		// Taps on this range reach onSpanClick through the SpanTouchHandler that is set as the
		// movement method below.
		ss.setSpan(new TouchableSpan(Color.parseColor("#ffffff"), Color.parseColor("#ffffff"), true, this), 31 - lengthDif, 37 - lengthDif, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		tipsTextView.setText(ss);
		tipsTextView.setMovementMethod(new TouchableSpan.SpanTouchHandler());
	}
	
	
	private void updateSubmitState() {
		if (isCodeValid()) {
			if (!submitButton.isEnabled()) {
				submitButton.setEnabled(true);
			}
		} else {
			if (submitButton.isEnabled()) {
				submitButton.setEnabled(false);
			}
		}
	}
	
	private boolean isCodeValid() {
		String tokenCode = verifyCodeEditText.getText().toString().trim();
		// The text is trimmed first, so " 123456 " is valid, while "12345" or "1234567" is not.
		return tokenCode != null && tokenCode.length() == 6;
	}
	
	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendVerifyCodeBtn:
			sendVerifyCode();
			break;
		case R.id.submitBtn:
			// The submit button is only enabled after isCodeValid, so a click here always comes
			// with a six-character code.
			verifyCodeSubmitter.bindAccount(account, account.hasSn());
			break;
		default : break;
		}
	}
	
	private void sendVerifyCode() {
		// Refreshes the submit button from the current text before the send starts.
		updateSubmitState();
		sendCodeTimer.sendVerifyCode(getActivity(), account, 60);
	}
	
	@Override
	public void onRightTextClick() {
		Bundle args = new Bundle();
		args.putInt("key_type", FragmentWebView.TYPE_CANT_RECEIVE_CODE);
		((AbstractActivitySys)getActivity()).showPage(FragmentWebView.class, args);
	}
	
	/**
	 * Releases the DAO and detaches the last sender. A pending request was already cancelled in
	 * onPause.
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		accountStorage.release();
		sendCodeTimer.detach();
	}

	@Override public void onSysAction(AbstractActivitySys activity, Bundle values) {
		super.onSysAction(activity, values);
		LOG.debug("needRefreshPart() bundle=" + values);
		if (values != null) {
			// Both values are taken straight from the bundle: a missing type becomes 0 and a
			// missing account becomes null.
			operationType = values.getInt("key_operation_type");
			account = values.getParcelable("key_account");
			LOG.debug("needRefreshPart() mAccount=" + account);
		}
		activity.setFooterVisible(false);
	}

	@Override
	public void onSpanClick() {
		Bundle args = new Bundle();
		args.putInt("key_type", FragmentWebView.TYPE_PHONE_WRONG);
		((AbstractActivitySys)getActivity()).showPage(FragmentWebView.class, args);
	}

	
	/**
	 * Saves the same two keys that restoreState reads back.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("key_account", account);
		outState.putInt("key_operation_type", operationType);
	}

}
