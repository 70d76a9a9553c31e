/*
 * Runs the management screen for one bound account: the masked user name as title, a local
 * nickname entry, an unbind tip with two tappable parts, and a lock switch. The account arrives as
 * the "key_account" Parcelable, either from saved state in onCreateView or from the bundle in
 * onSysAction. It is passed on under the same key to the nickname, unbind and AccountLockFragment
 * pages. Each time the views are built, refreshLockStatus asks the server for the frozen state,
 * updates the account, saves it on a background task and moves the switch while its listener is
 * detached. Turning the switch on sends a lock request; turning it off opens AccountLockFragment.
 */
package com.tortatix.arc.securitytoken.ui.account;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.FrozenStatus;
import com.tortatix.arc.securitytoken.constants.Constants;
import com.tortatix.arc.securitytoken.core.TokenManager;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.RequestType;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.KeyboardUtils;
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.util.TouchableSpan;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.view.SecurityTokenDialog;
import com.tortatix.arc.securitytoken.view.SlipSwitch;
import com.tortatix.arc.securitytoken.view.SysTitleLayout;

/**
 * 账号管理界面
 */
public class AccountManageFragment extends BaseSystemFragment implements View.OnClickListener,
		TouchableSpan.ClickListener, SlipSwitch.OnSwitchListener {

	/**
	 * 解除绑定按钮布局
	 */
	@ViewInject(value = R.id.unbindAccountLayout)
	private RelativeLayout unbindLayout;

	/**
	 * 修改本地昵称布局
	 */
	@ViewInject(value = R.id.modifyLocalNickLayout)
	private RelativeLayout modifyNickLayout;

	/**
	 * 标题
	 */
	@ViewInject(value = R.id.systitle)
	private SysTitleLayout titleLayout;

	/**
	 * 提示文本
	 */
	@ViewInject(value = R.id.accountManageUnbindTips)
	private TextView unbindTipsView;

	/**
	 * 账户本地昵称文本
	 */
	@ViewInject(value = R.id.accountManageEditLocalLeftTextView)
	private TextView localNickView;

	/**
	 * 冻结开关
	 */
	@ViewInject(value = R.id.accountLockSlipSwitch)
	private SlipSwitch lockSwitch;

	/**
	 * 状态同步异常区域
	 */
	@ViewInject(value = R.id.inValidLockStatusTipsArea)
	private LinearLayout invalidLockArea;

	/**
	 * 刷新按钮
	 */
	@ViewInject(value = R.id.refreshLockStatusBtn)
	private TextView refreshLockButton;

	/**
	 * 状态同步异常提示
	 */
	@ViewInject(value = R.id.accountLockStatusInValidTips)
	private TextView lockStatusTipsView;

	/**
	 * 账号对象
	 */
	private Account account;

	/**
	 * 日志输出
	 */
	private final Logger logger = Logger.getLogger("accountManage");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account_manage, null);
		// Fills every @ViewInject field from the inflated view; initViews and showLocalNick use
		// these fields, so this must come first.
		ViewInjector.injectView(this, view);
		// The account must be loaded before initViews, which reads it for the switch,
		// the title and the nickname. It is restored here only when a saved state holds
		// "key_account". Otherwise it comes from the bundle given in onSysAction.
		loadAccount(savedInstanceState);
		initViews();
		return view;
	}

	@Override
	public boolean isSysReady() {
		// Always reports ready, so the container never waits on this page.
		return true;
	}

	/**
	 * With no saved state or no stored key, account keeps its current value. initViews calls
	 * methods on it right after, so it must already be non-null in that case.
	 */
	private void loadAccount(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			Parcelable parcelable = savedInstanceState.getParcelable("key_account");
			if (parcelable != null) {
				account = (Account) parcelable;
			}
		}
	}

	private void initViews() {
		// Keyboard hiding is skipped when the fragment has no activity yet.
		hideKeyboard();

		unbindLayout.setOnClickListener(this);

		modifyNickLayout.setOnClickListener(this);

		// 设置锁的初始状态
		lockSwitch.setSwitchState(account.isLocked(getActivity()));
		// The listener is attached only after the initial state is set, so restoring the stored
		// lock state is never treated as a user toggle.
		lockSwitch.setOnSwitchListener(this);

		// The title shows the masked user name, not the raw one.
		final String userName = StringUtils.maskSecret(account.getUserName());

		titleLayout.setTitleText(userName);
		showLocalNick();

		// 解绑提示文本
		SpannableString unbindTips = new SpannableString(getString(R.string.accountManageUnbindTips));
		// The left span does the same as tapping the unbind layout: it opens the unbind page.
		TouchableSpan unbindTipsLeftClickSpan = new TouchableSpan(Color.parseColor("#6d6d75"), false, new TouchableSpan.ClickListener() {
			@Override
			public void onSpanClick() {
				openUnbindAccount();
			}
		});
		// These offsets are fixed character positions in accountManageUnbindTips. Characters 0–25
		// open the unbind page and 26–39 call onSpanClick. If the string text changes, these bounds
		// must move too, and setSpan throws if the string becomes shorter than 39 characters.
		unbindTips.setSpan(unbindTipsLeftClickSpan, 0, 25, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// Passing this routes taps on the right span to onSpanClick below.
		TouchableSpan unbindTipsRightClickSpan = new TouchableSpan(Color.parseColor("#ff9700"), true, this);
		unbindTips.setSpan(unbindTipsRightClickSpan, 26, 39, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		unbindTipsView.setText(unbindTips);
		// Without this movement method the TextView would not pass touches to the TouchableSpans.
		unbindTipsView.setMovementMethod(new TouchableSpan.SpanTouchHandler());

		refreshLockButton.setOnClickListener(this);

		// The server state is fetched every time the views are built, so the switch first shows
		// the stored state and then the server's.
		refreshLockStatus();
	}

	/**
	 * localNickView is null until injection, so the check lets onSysAction call this before the
	 * view exists. A nickname "Home" shows as the modifyLocalNickFormat text followed by "
	 * (Home)".
	 */
	private void showLocalNick() {
		// 设置帐号昵称
		if (localNickView != null) {
			if (StringUtils.isBlank(account.getLocalNickName())) {
				localNickView.setText(getString(R.string.addLocalNick));
			} else {
				String local = getString(R.string.modifyLocalNickFormat) + " (" + account.getLocalNickName() + ")";
				SpannableStringBuilder builder = StringUtils.buildHintSpannable(getActivity(), local, 16);
				localNickView.setText(builder);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.unbindAccountLayout:
				openUnbindAccount();
				break;

			case R.id.modifyLocalNickLayout:
				openModifyLocalNick();
				break;

			case R.id.refreshLockStatusBtn:
				refreshLockStatus();
				break;
		}
	}

	/**
	 * 刷新账号的锁状态
	 */
	private void refreshLockStatus() {
		// The request uses CANCEL_LOADING, and the result arrives through either the callback or
		// the dismiss listener below.
		NetController.getInstance(getActivity()).updateAccountLockStatus(getActivity(),
				NetController.CancelType.CANCEL_LOADING,
				account.getUserName(), new ApiRequest.ApiCallback<FrozenStatus>() {
					@Override
					public void onSuccess(ApiResult<FrozenStatus> result) {
						// Callbacks can arrive after the fragment is detached; each UI step is
						// guarded by this check.
						if (getActivity() != null) {
							// A success hides the sync-warning area left by an earlier failure or
							// cancel.
							showLockStatusTips(false, "");
							FrozenStatus status = result.getData();

							// Only a frozen result writes the server's current time as the token
							// time offset and refreshes TokenManager. Unfrozen results leave both
							// untouched.
							if (status.isFrozen()) {
								// 账号已锁定时保存返回的时间并刷新令牌
								TokenStorage.saveTimeOffset(getActivity(), status.getCurrentTime());
								TokenManager.getInstance(getActivity()).refresh();
							}
							// The create and forbid times from the server replace the local ones,
							// whatever their earlier values.
							account.setLockState(status.isFrozen(), status.getCreateTime(), status.getForbidTime());
							saveAccountAsync();
							// 更新开关状态时不触发监听
							lockSwitch.setOnSwitchListener(null);
							lockSwitch.setSwitchState(status.isFrozen());
							lockSwitch.setOnSwitchListener(AccountManageFragment.this);
						}
					}

					@Override
					public void onFailure(ApiResult result) {
						if (getActivity() != null) {
							showLockStatusTips(true, getString(R.string.accountLockStatusInValidByNetError));
							// The sync warning shows on every failure. The extra toast appears
							// only when the result reports isNetworkError.
							if (result.isNetworkError()) {
								ToastManager.getInstance(getActivity()).showToast(R.string.net_error_tips);
							}
						}
					}
				}, new NetController.RequestDismissListener() {
					@Override
					public void onResult(int result) {
						// Only a cancel result shows the cancel tip. Other results change nothing
						// here.
						if (result == RESULT_CANCEL_REQUEST_AND_LOADING) {
							showLockStatusTips(true, getString(R.string.accountLockStatusInvalidByCancelRequest));
						}
					}
				});
	}

	/**
	 * 打开修改本地昵称界面
	 */
	private void openModifyLocalNick() {
		Bundle bundle = new Bundle();
		// Every page opened from here gets the account under "key_account", the same key read by
		// onSysAction and loadAccount.
		bundle.putParcelable("key_account", account);

		// The cast needs the host activity to be an AbstractActivitySys, or it throws
		// ClassCastException.
		AbstractActivitySys activity = (AbstractActivitySys) getActivity();
		activity.showPage(ModifyLocalNickFragment.class, bundle);
	}

	/**
	 * 打开"解绑账号"界面
	 */
	private void openUnbindAccount() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("key_account", account);

		AbstractActivitySys activity = (AbstractActivitySys) getActivity();
		activity.showPage(UnbindAccountFragment.class, bundle);
	}

	@Override
	public void onSpanClick() {
		// Reached from the right span of the unbind tip. It opens the support address with
		// ACTION_VIEW, which needs an attached activity.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example"));
		getActivity().startActivity(intent);
	}

	@Override
	public void onSysAction(AbstractActivitySys containerActivity, Bundle bundle) {
		// The footer is shown, and a non-null bundle replaces the account. Only the nickname is
		// redrawn here; the title and switch keep their values from initViews.
		super.onSysAction(containerActivity, bundle);
		hideKeyboard();
		containerActivity.setFooterVisible(true);
		if (bundle != null) {
			this.account = bundle.getParcelable("key_account");

			showLocalNick();
		}
	}

	private void hideKeyboard() {
		if (getActivity() != null) {
			KeyboardUtils.hideKeyboard(getActivity());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The account is stored under the key loadAccount reads, so it survives recreation.
		outState.putParcelable("key_account", account);
	}

	@Override
	public boolean isTokenRequired() {
		return true;
	}

	/**
	 * Called after a successful lock request. It shows a one-button dialog with a null click
	 * listener that cannot be cancelled.
	 */
	private void showUnlockSuccessDialog() {
		String tips = String.format(getString(R.string.accountLockSuccess_tips_content_format),
				StringUtils.maskSecret(account.getUserName()));
		SecurityTokenDialog dialog = SecurityTokenDialog.newInstance(
				getString(R.string.accountLockSucces), tips, SecurityTokenDialog.TypeOfDialog.TypeOfOnlyOneBtnDialog);
		dialog.setOnDialogClickListener(null);
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), "accountLockSuccessTip");
	}

	/**
	 * The account goes to AccountLockFragment under "key_account".
	 */
	private void openLockVerify() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("key_account", account);

		AbstractActivitySys activity = (AbstractActivitySys) getActivity();
		activity.showPage(AccountLockFragment.class, bundle);
	}

	@Override
	public void onSwitchChanged(boolean isSwitchOn) {
		// 先恢复开关原状态,结果确定后再更新
		lockSwitch.setOnSwitchListener(null);
		// Example: the user turns the switch on, so isSwitchOn is true and the switch goes back to
		// off. Only onSuccess sets it to on. The listener stays detached until a callback attaches
		// it again, so taps during the request fire no events.
		lockSwitch.setSwitchState(!isSwitchOn);

		if (isSwitchOn) {
			NetController.getInstance(getActivity()).lockAccount(getActivity(),
					NetController.CancelType.CANCEL_REQUEST_AND_LOADING, account.getUserName(), account.getUserId(),
					account.getDisplayPhoneNumber(), new ApiRequest.ApiCallback<Object>() {
						@Override
						public void onSuccess(ApiResult<Object> result) {
							if (getActivity() != null) {
								// 默认7天(604800秒)
								long defaultTime = Constants.ONE_WEEK_SECONDS;
								// 锁定账户
								account.setLockState(true, TokenStorage.getElapsedTime(getActivity()), defaultTime);
								saveAccountAsync();

								lockSwitch.setSwitchState(true);
								// 选中了就弹框通知
								lockSwitch.setOnSwitchListener(AccountManageFragment.this);
								showUnlockSuccessDialog();
							}
						}

						@Override
						public void onFailure(ApiResult<Object> result) {
							if (getActivity() != null) {
								lockSwitch.setOnSwitchListener(AccountManageFragment.this);
								// Code -202 gets its own toast. Any other failure goes to the
								// generic network-error display.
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
							if (getActivity() != null) {
								// The listener is attached again for every dismiss result, so the
								// switch responds again even when no callback ran.
								lockSwitch.setOnSwitchListener(AccountManageFragment.this);
								if (result == RESULT_CANCEL_REQUEST_AND_LOADING) {
									showLockStatusTips(true, getString(R.string.accountLockStatusInvalidByCancelRequest));
								}
							}
						}
					});
		} else {
			// No request is made for this branch: the switch was reset to on, the verify page
			// opens, and the listener is attached again at once.
			openLockVerify();
			lockSwitch.setOnSwitchListener(this);
		}
	}

	/**
	 * 保存账号
	 */
	private void saveAccountAsync() {
		// Each call makes its own DAO, and the same background task runs update and then release.
		// The task reads the account field when it runs, not when it is queued.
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

	private void showLockStatusTips(boolean show, String text) {
		// Passing show false hides the area and ignores text. Passing show true with blank text
		// shows the area with its earlier text.
		invalidLockArea.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show && !StringUtils.isBlank(text)) {
			lockStatusTipsView.setText(text);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Reports both request types this screen starts to NetController as finished each time the
		// fragment pauses.
		NetController.getInstance(getActivity()).onRequestFinished(RequestType.UPDATE_ACCOUNT_LOCK_STATUS);
		NetController.getInstance(getActivity()).onRequestFinished(RequestType.LOCK_ACCOUNT);
	}
}
