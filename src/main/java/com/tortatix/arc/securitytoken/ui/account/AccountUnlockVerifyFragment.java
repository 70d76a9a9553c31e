/*
 * Runs the unlock verification screen for one account: a tip with the masked phone number, a
 * send-code button handled by VerifyCodeSender, a code field and a submit button. The account is
 * set only from the "key_account" bundle in onSysAction. showPhoneTips reads it from both
 * initViews and onSysAction, so a non-null account must be in place before the views are built.
 * Submit is enabled only while the trimmed input is exactly 6 characters, and it sends the code to
 * unlockAccount. A success shows a dialog; confirming it clears the lock locally, saves the
 * account in the background and switches back to AccountManageFragment with the updated account.
 */
package com.tortatix.arc.securitytoken.ui.account;

import android.graphics.Color;
import android.os.AsyncTask;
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
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.RequestType;
import com.tortatix.arc.securitytoken.ui.common.FragmentWebView;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.KeyboardUtils;
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.util.TouchableSpan;
import com.tortatix.arc.securitytoken.util.VerifyCodeSender;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.view.SecurityTokenDialog;
import com.tortatix.arc.securitytoken.view.SysTitleLayout;

/**
 * 解除锁定界面
 */
public class AccountUnlockVerifyFragment extends BaseSystemFragment implements View.OnClickListener,
		TouchableSpan.ClickListener, SysTitleLayout.OnRightTextClickListener {

	/**
	 * 标题
	 */
	@ViewInject(value = R.id.systitle)
	private SysTitleLayout titleLayout;

	/**
	 * 手机号提示栏
	 */
	@ViewInject(value = R.id.accountUnlockTipsTextView)
	private TextView unlockTipsView;

	/**
	 * 验证码输入框
	 */
	@ViewInject(value = R.id.verifyCodeEditText)
	private EditText verifyCodeInput;

	/**
	 * 发送验证码按钮
	 */
	@ViewInject(value = R.id.sendVerifyCodeBtn)
	private Button sendCodeButton;

	/**
	 * 提交按钮
	 */
	@ViewInject(value = R.id.submitBtn)
	private Button submitButton;

	/**
	 * 验证码发送者
	 */
	private VerifyCodeSender verifyCodeTimer;

	/**
	 * 账号对象
	 */
	private Account account;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account_unlock_verify, null);
		// Injection fills the view fields that initViews uses, so it must come first.
		ViewInjector.injectView(this, view);
		initViews();
		return view;
	}

	@Override
	public boolean isSysReady() {
		// Always reports ready, so the container never waits on this page.
		return true;
	}

	@Override
	public void onSysAction(AbstractActivitySys containerActivity, Bundle bundle) {
		super.onSysAction(containerActivity, bundle);
		// The footer is hidden on this page, while AccountManageFragment shows it.
		containerActivity.setFooterVisible(false);
		if (bundle != null) {
			this.account = bundle.getParcelable("key_account");
			// showPhoneTips formats its string through getActivity(), so it is skipped when the
			// fragment is detached. The account is still stored for the next initViews.
			if (getActivity() != null) {
				showPhoneTips();
			}
		}
		hideKeyboard();
	}

	private void hideKeyboard() {
		if (getActivity() != null) {
			KeyboardUtils.hideKeyboard(getActivity());
		}
	}

	private void initViews() {
		titleLayout.setRightTextClickListener(this);

		// If the view is created again, the earlier sender is detached before a new one is bound
		// to the new button.
		if (verifyCodeTimer != null) {
			verifyCodeTimer.detach();
		}
		verifyCodeTimer = new VerifyCodeSender(this, sendCodeButton, null);
		sendCodeButton.setOnClickListener(this);

		submitButton.setOnClickListener(this);
		// Submit starts disabled, and the text watcher enables it once the code is complete.
		submitButton.setEnabled(false);

		verifyCodeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSubmitState();
			}
		});

		verifyCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action with a complete code submits. Returning false otherwise
				// lets the default editor handling go on.
				if (actionId == EditorInfo.IME_ACTION_DONE && isCodeComplete()) {
					submitUnlock();
					return true;
				}
				return false;
			}
		});
		showPhoneTips();
	}

	@Override
	public void onRightTextClick() {
		Bundle bundle = new Bundle();
		// The right title text opens the web page of type TYPE_CANT_RECEIVE_CODE.
		bundle.putInt("key_type", FragmentWebView.TYPE_CANT_RECEIVE_CODE);

		AbstractActivitySys activity = (AbstractActivitySys) getActivity();
		activity.showPage(FragmentWebView.class, bundle);
	}

	/**
	 * 显示手机号码的提示
	 */
	private void showPhoneTips() {
		String display = StringUtils.maskAccountDisplay(account.getDisplayPhoneNumber());

		// The span bounds assume the masked number starts at index 15 of the formatted tip and is
		// 9 characters long; lengthDiff shifts every bound after it. With a 9-character display the
		// red span covers 15–24 and the tappable span 31–37. With an 11-character display
		// lengthDiff is -2, giving 15–26 and 33–39. If verifyPhoneTips_format changes, these
		// offsets must be recomputed.
		int lengthDiff = 9 - display.length();

		// getActivity() is dereferenced here, so this needs an attached fragment, which
		// onSysAction checks and initViews has by lifecycle.
		String tips = getActivity().getString(R.string.verifyPhoneTips_format, display);
		SpannableString spanString = new SpannableString(tips);

		ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#ff5252"));
		spanString.setSpan(foregroundSpan, 15, 24 - lengthDiff, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// Passing this routes taps on the number-switch span to onSpanClick.
		TouchableSpan switchNumberSpan = new TouchableSpan(Color.parseColor("#ffffff"),
				Color.parseColor("#ffffff"), true, this);
		// The tappable part calls onSpanClick, which opens VerifyAccountFragment with the current
		// account.
		spanString.setSpan(switchNumberSpan, 31 - lengthDiff, 37 - lengthDiff, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		unlockTipsView.setText(spanString);
		unlockTipsView.setMovementMethod(new TouchableSpan.SpanTouchHandler());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sendVerifyCodeBtn:
				sendVerifyCode();
				break;

			case R.id.submitBtn:
				submitUnlock();
				break;
		}
	}

	/**
	 * 发送验证码
	 */
	private void sendVerifyCode() {
		// Delegates to VerifyCodeSender with the current account and the value 60.
		verifyCodeTimer.sendVerifyCode(getActivity(), account, 60);
	}

	/**
	 * 提交解除锁定
	 */
	private void submitUnlock() {
		// Disabling submit blocks a second submit while the request runs. It is enabled again on
		// success, on failure, or on a cancel result.
		submitButton.setEnabled(false);

		// The trimmed text is sent, matching the length check in isCodeComplete.
		final String verifyCode = verifyCodeInput.getText().toString().trim();

		NetController.getInstance(getActivity()).unlockAccount(getActivity(),
				NetController.CancelType.CANCEL_REQUEST_AND_LOADING,
				account.getUserName(), account.getUserId(),
				account.getDisplayPhoneNumber(), verifyCode,
				new ApiRequest.ApiCallback() {
					@Override
					public void onSuccess(ApiResult result) {
						if (getActivity() != null) {
							submitButton.setEnabled(true);
							showUnlockSuccessDialog();
						}
					}

					@Override
					public void onFailure(ApiResult result) {
						if (getActivity() != null) {
							submitButton.setEnabled(true);
							// Code -202 gets its own toast. Other failures use the generic
							// network-error display.
							if (result.getCode() == -202) {
								ToastManager.getInstance(getActivity()).showToast(R.string.accountNotBindToThisTokenTips);
							} else {
								ToastManager.getInstance(getActivity()).showNetError(result);
							}
						}
					}
				}, new NetController.RequestDismissListener() {
					@Override
					public void onResult(int result) {
						// Only a cancel result enables submit again and shows the cancel toast.
						if (result == RESULT_CANCEL_REQUEST_AND_LOADING) {
							submitButton.setEnabled(true);
							ToastManager.getInstance(getActivity()).showToast(R.string.accountLockStatusInvalidByCancelRequest);
						}
					}
				});
	}

	private void showUnlockSuccessDialog() {
		String tips = String.format(getString(R.string.accountUnlockSuccess_tips_content_format),
				StringUtils.maskSecret(account.getUserName()));
		SecurityTokenDialog dialog = SecurityTokenDialog.newInstance(
				getString(R.string.accountUnlockSuccess), tips, SecurityTokenDialog.TypeOfDialog.TypeOfOnlyOneBtnDialog);
		// The dialog cannot be cancelled, so onConfirm is the only way it acts. onCancel does
		// nothing.
		dialog.setOnDialogClickListener(new SecurityTokenDialog.OnDialogClickListener() {
			@Override
			public void onConfirm() {
				if (getActivity() != null) {
					// 清除锁定状态并保存
					account.setLockState(false, 0L, 0L);
					saveAccountAsync();

					// 跳转回账号管理界面
					Bundle bundle = new Bundle();
					bundle.putParcelable("key_account", account);
					AbstractActivitySys activity = (AbstractActivitySys) getActivity();
					// Switches back to AccountManageFragment and passes the cleared account, which
					// its onSysAction reads.
					activity.switchPage(AccountManageFragment.class, bundle, false);
				}
			}

			@Override
			public void onCancel() {
				// no - op
			}
		});
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), "unLockAccountSuccessDialog");
	}

	/**
	 * 更新按钮的激活状态
	 */
	private void updateSubmitState() {
		// setEnabled is called only when the state changes. Example: the fifth character keeps
		// submit disabled, the sixth enables it, and a seventh disables it again.
		if (isCodeComplete()) {
			if (!submitButton.isEnabled()) {
				submitButton.setEnabled(true);
			}
		} else {
			if (submitButton.isEnabled()) {
				submitButton.setEnabled(false);
			}
		}
	}

	/**
	 * 判断验证码是否输入完毕
	 *
	 * @return true 是
	 */
	private boolean isCodeComplete() {
		String trim = verifyCodeInput.getText().toString().trim();
		// Only the length is checked, after trimming, so " 123456 " counts as complete and the
		// characters are not validated.
		return trim != null && trim.length() == 6;
	}

	@Override
	public void onSpanClick() {
		// Passes the same account under "key_account".
		Bundle bundle = new Bundle();
		bundle.putParcelable("key_account", account);

		AbstractActivitySys containerActivity = (AbstractActivitySys) getActivity();
		containerActivity.showPage(VerifyAccountFragment.class, bundle);
	}

	/**
	 * 保存账号
	 */
	private void saveAccountAsync() {
		// Each call makes its own DAO, and the same background task runs update and then release.
		// The task reads the account field when it runs.
		final AccountDao dao = new AccountDao(getActivity());
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = dao.update(account);
				dao.release();
				return result;
			}
		}.execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Reports the unlock request as finished and cancels any pending code send each time the
		// fragment pauses.
		NetController.getInstance(getActivity()).onRequestFinished(RequestType.UNLOCK_ACCOUNT);
		verifyCodeTimer.cancelSendVerifyCode(getActivity());
	}
}
