/*
 * Runs the password check for an account that is already known. The user name is shown read-only,
 * and the submit button is enabled once the password has at least six characters. Submitting asks
 * the server for captcha parameters, and a passed captcha sends the login request. A successful
 * login copies the server's display phone number into the held account and saves it, then tells
 * the hosting activity. The account comes in through onSysAction, onVerifyPrepared or saved state,
 * and goes back out under "key_account". The login key is requested when the view is created and
 * must arrive before a submit can go on.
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
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.RequestType;
import com.tortatix.arc.securitytoken.net.ApiRequest.ApiCallback;
import com.tortatix.arc.securitytoken.ui.common.ActivityGestureVerify;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.KeyboardUtils;
import com.tortatix.arc.securitytoken.util.RsaEncryptor;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.util.ToastUtils;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.captcha.AbsCaptchaActionListener;
import com.tortatix.captcha.CaptchaConfig;
import com.tortatix.captcha.CaptchaManager;

public class VerifyAccountFragment extends BaseSystemFragment implements View.OnClickListener,
		ActivityGestureVerify.GestureVerifyCallback {

	private static final Logger LOG = Logger.getLogger(VerifyAccountFragment.class.getCanonicalName());

	@ViewInject(value = R.id.tortatixPassPortEditText) private EditText accountEditText;
	@ViewInject(value = R.id.passwordEditText) private EditText passwordEditText;
	@ViewInject(value = R.id.submitBtn) private Button submitButton;
	
	private CaptchaManager captchaManager;
	private Account account;
	/**
	 * phoneNumber and password are written by submitLogin, and loginKey by the getLoginKey reply.
	 * The captcha listener reads all three later, when its onSuccess fires.
	 */
	private String phoneNumber, password, loginKey;
	private AccountDao accountStorage;
	/**
	 * Stays -1 unless onVerifyPrepared reads a value. It is only passed back out through
	 * provideBundle.
	 */
	private int verifyTodoWhat = -1;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without a parent, so no container layout params are applied to
		// the root view.
		View view = inflater.inflate(R.layout.fragment_verify_account_unbind, null);
		ViewInjector.injectView(this, view);
		// Must run before initViews, which dereferences account. It only replaces
		// account when saved state holds a non-null one.
		restoreAccount(savedInstanceState);
		initViews();
		// The request is asynchronous, so loginKey may still be null right after this line.
		fetchLoginKey();
		initCaptcha();
		return view;
	}

	/**
	 * initCaptcha builds a new CaptchaManager for every view. The old one is released and dropped
	 * here so that a rebuilt view does not keep it.
	 */
	@Override public void onDestroyView() {
		super.onDestroyView();
		if (captchaManager != null) {
			captchaManager.release();
			captchaManager = null;
		}
	}

	/**
	 * A missing bundle or a missing "key_account" entry leaves the account from onSysAction or
	 * onVerifyPrepared in place.
	 */
	private void restoreAccount(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			Account tmpAccount = savedInstanceState.getParcelable("key_account");
			if (tmpAccount != null) {
				this.account = tmpAccount;
			}
		}
	}
	
	private void initCaptcha() {
		CaptchaConfig.Builder builder = new CaptchaConfig.Builder();
		builder.setAppId("YOUR_CAPTCHA_APP_ID");
		captchaManager = new CaptchaManager();
		// This listener is the last step of the flow. submitLogin stores phoneNumber and password,
		// init returns the captcha parameters, and a passed captcha sends login with challenge,
		// validate and the password encrypted with loginKey.
		captchaManager.initParams(getActivity(), builder.build(), new AbsCaptchaActionListener() {
			@Override public void onSuccess(String challenge, String validate) {
				NetController.getInstance(getActivity()).login(getActivity(),
						NetController.CancelType.CANCEL_REQUEST_AND_LOADING,
						phoneNumber, RsaEncryptor.encryptWithPublicKey(getActivity(), password, loginKey),
						challenge, validate,
						new ApiCallback<Account>() {
								@Override public void onSuccess(ApiResult<Account> result) {
									if (getActivity() != null) {
										onVerifySuccess(result.getData());
									}
								}

								@Override public void onFailure(ApiResult<Object> result) {
									if (getActivity() != null) {
										String errorMsg = null;
										// Error mapping shared by these requests: a network error
										// shows the network tip, code -100 shows the server's own
										// message, and anything else shows the generic tip.
										if (result.isNetworkError()) {
											errorMsg = getString(R.string.net_error_tips);
										} else if (result.getCode() == -100){
											errorMsg = result.getMessage();
										} else {
											errorMsg = getString(R.string.unknownErrorTips);
										}
										ToastManager.getInstance(getActivity()).showToast(errorMsg);
									}
								}
						});
			}

			// Every captcha failure shows the same generic tip; type and message are not used.
			@Override public void onFailed(int type, String message) {
				ToastManager.getInstance(getActivity()).showToast(R.string.unknownErrorTips);
			}
		});
	}
	
	/**
	 * The DAO is created only once and outlives a view rebuild; onDestroy releases it. account
	 * must already be set here, or getUserName fails.
	 */
	private void initViews() {
		if (accountStorage == null) {
			accountStorage = new AccountDao(getActivity().getApplicationContext());
		}
		accountEditText.setText(account.getUserName());
		accountEditText.setEnabled(false);
		submitButton.setOnClickListener(this);
		submitButton.setEnabled(false);
		passwordEditText.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence text, int start, int before, int count) {}

			@Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

			// setEnabled is called only when the state actually changes. For example, typing a
			// sixth character enables the button, and deleting back to five disables it.
			@Override public void afterTextChanged(Editable editable) {
				if (isPasswordValid()) {
					if (!submitButton.isEnabled()) {
						submitButton.setEnabled(true);
					}
				} else {
					if (submitButton.isEnabled()) {
						submitButton.setEnabled(false);
					}
				}
			}
		});
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's send action does the same as tapping submit, but only with a
				// valid password. Returning false in every other case leaves the event to default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					if (isPasswordValid()) {
						submitLogin();
						return true;
					}
				}
				return false;
			}
		});
		KeyboardUtils.showKeyboardDelayed(getActivity(), passwordEditText);
	}

	private boolean isPasswordValid() {
		String password = passwordEditText.getText().toString();
		// The text is not trimmed, so spaces count. "12345" gives false, and "123 45" (six
		// characters) gives true.
		return password != null && password.length() >= 6;
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submitBtn:
			submitLogin();
			break;
		default:
		}
	}
	
	private void submitLogin() {
		// Without the login key the password cannot be encrypted: it is fetched again, and the next
		// submit goes on.
		if (loginKey == null) {
			fetchLoginKey();
			return;
		}
		String accountPhoneNumberStr = accountEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		// Only the user name is trimmed. The password is kept exactly as typed, because it is
		// encrypted as-is once the captcha succeeds.
		phoneNumber = accountPhoneNumberStr.trim();
		this.password = password;
		NetController.getInstance(getActivity()).init(getActivity(), NetController.CancelType.CANCEL_REQUEST_AND_LOADING,
				new ApiCallback<String>() {
					@Override public void onSuccess(ApiResult<String> result) {
						if (getActivity() == null) {
							return;
						}
						// Code 0 is the only success case. Its data is handed to startValidate,
						// and the captcha result comes back through the listener set in
						// initCaptcha.
						if (result.getCode() == 0) {
							String initParams = result.getData();
							captchaManager.startValidate(initParams);
						} else {
							String errorMsg = null;
							if (result.getCode() == -100){
								errorMsg = result.getMessage();
							} else {
								errorMsg = getString(R.string.unknownErrorTips);
							}
							ToastManager.getInstance(getActivity()).showToast(errorMsg);
						}
					}

					@Override public void onFailure(ApiResult<Object> result) {
						if (getActivity() != null) {
							String errorMsg = null;
							if (result.isNetworkError()) {
								errorMsg = getString(R.string.net_error_tips);
							} else if (result.getCode() == -100){
								errorMsg = result.getMessage();
							} else {
								errorMsg = getString(R.string.unknownErrorTips);
							}
							ToastManager.getInstance(getActivity()).showToast(errorMsg);
						}
					}
		});
	}
	
	/**
	 * The login key received here is read when the captcha succeeds, not when the listener is set up.
	 * A failed or slow reply leaves loginKey as it was, and submitLogin asks again while it is null.
	 * Code -202 gets its own tip only on this request.
	 */
	private void fetchLoginKey() {
		NetController.getInstance(getActivity()).getLoginKey(getActivity(), NetController.CancelType.CANCEL_REQUEST_AND_LOADING,
				new ApiCallback<String>() {
					@Override public void onSuccess(ApiResult<String> result) {
						// A null result is ignored, so loginKey stays as it was.
						if (getActivity() == null || result == null) {
							return;
						}
						loginKey = result.getData();
					}

					@Override public void onFailure(ApiResult<Object> result) {
						if (getActivity() != null) {
							String errorMsg = null;
							if (result.isNetworkError()) {
								errorMsg = getString(R.string.net_error_tips);
							} else if (result.getCode() == -202) {
								errorMsg = getString(R.string.accountNotBindToThisTokenTips);
							} else if (result.getCode() == -100){
								errorMsg = result.getMessage();
							} else {
								errorMsg = getString(R.string.unknownErrorTips);
							}
							// Unlike the other requests, this error goes through ToastUtils as a
							// short toast.
							ToastUtils.showShortToast(getActivity(), errorMsg);
						}
					}
		});
	}
	
	/**
	 * Only the display phone number is taken from the server's account, and the held account is
	 * saved with it. A host of type ActivityGestureVerify is told through onAccountVerified; any
	 * other host is sent back.
	 */
	private void onVerifySuccess(Account verifiedAccount) {
		account.setPhoneNumber(verifiedAccount.getDisplayPhoneNumber());
		accountStorage.update(account);
		if (getActivity() instanceof ActivityGestureVerify) {
			ActivityGestureVerify activity = (ActivityGestureVerify) getActivity();
			activity.onAccountVerified();
		} else {
			getActivity().onBackPressed();
		}
	}
	
	/**
	 * Releases the DAO that initViews created once for this fragment.
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		accountStorage.release();
	}

	/**
	 * When values is non-null, account is replaced by whatever "key_account" holds, which may be
	 * null.
	 */
	@Override public void onSysAction(AbstractActivitySys activity, Bundle values) {
		super.onSysAction(activity, values);
		activity.setFooterVisible(false);
		if (values != null) {
			account = values.getParcelable("key_account");
		}
	}
	
	/**
	 * Hands the current account back to the system activity under the same key that onSysAction
	 * reads.
	 */
	@Override public Bundle getSysExtras() {
		Bundle ret = new Bundle();
		ret.putParcelable("key_account", account);
		LOG.info("needRefreshBundle() phoneNumber=" + account.getDisplayPhoneNumber());
		return ret;
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("key_account", account);
	}

	/**
	 * Only the INIT and LOGIN requests are ended here. A getLoginKey request still running is not
	 * touched.
	 */
	@Override public void onPause() {
		super.onPause();
		NetController.getInstance(getActivity()).onRequestFinished(RequestType.INIT);
		NetController.getInstance(getActivity()).onRequestFinished(RequestType.LOGIN);
	}
	

	/**
	 * Takes the account and the pending action from the gesture activity. A missing action key
	 * falls back to -1.
	 */
	@Override public void onVerifyPrepared(ActivityGestureVerify activity, Bundle sourceExtras) {
		if (sourceExtras != null) {
			account = sourceExtras.getParcelable("key_account");
			verifyTodoWhat = sourceExtras.getInt("verify_gesture_todo_what", -1);
		}
	}

	/**
	 * Mirrors onVerifyPrepared, so the same two keys go back to the gesture activity.
	 */
	@Override public Bundle provideBundle(ActivityGestureVerify activity) {
		Bundle ret = new Bundle();
		ret.putParcelable("key_account", account);
		ret.putInt("verify_gesture_todo_what", verifyTodoWhat);
		LOG.info("needRefreshBundle() phoneNumber=" + account.getDisplayPhoneNumber());
		return ret;
	}
	
}
