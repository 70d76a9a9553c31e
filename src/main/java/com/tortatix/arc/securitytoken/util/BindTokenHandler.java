/*
 * Binds an account to the device's dynamic token by sending the typed verification code to the
 * server and applying the reply locally. bindAccount either asks for confirmation first through a
 * two-button dialog or goes straight to verifyAndBind. verifyAndBind checks the code, records
 * whether a token already exists and calls NetController. handleBindResult then matches the reply
 * against that earlier state: token data in the reply is saved only on a device without a token,
 * and a reply without it only adds the account on a device that already has one. After a
 * successful save it switches tabs or pages according to bindType, and it shows a success or
 * failure toast unless an argument is null.
 */
package com.tortatix.arc.securitytoken.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.SNInfo;
import com.tortatix.arc.securitytoken.constants.Constants;
import com.tortatix.arc.securitytoken.core.TokenManager;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.RequestType;
import com.tortatix.arc.securitytoken.net.ApiRequest.ApiCallback;
import com.tortatix.arc.securitytoken.ui.account.BindAccountFragment;
import com.tortatix.arc.securitytoken.ui.bind.SelectAccountFragment;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.FragmentSysFooter;
import com.tortatix.arc.securitytoken.ui.token.TokenFragment;
import com.tortatix.arc.securitytoken.view.SecurityTokenDialog;

/**
 * 绑定动态码处理函数
 * 
 */
public class BindTokenHandler {
	private static final Logger LOG = Logger.getLogger(BindTokenHandler.class.getCanonicalName());
			

	private Fragment fragment;
	private Button confirmButton;
	private final int bindType;
	private EditText codeInput;
	private AccountDao accountStore;
	private Context appContext;
	private Activity activity;

    /**
     * 构造
     * fragment		需要绑定换票的fragment
     * codeInput 	输入验证码的输入框控件
     * accountStore	保存绑定账号的存储
     * bindType		绑定成功后的跳转方式      1：切换到账号页与动态码页， 2：切换到选择账号页
     */
	public BindTokenHandler(Fragment fragment, EditText codeInput, AccountDao accountStore, int bindType) {
		this.fragment = fragment;
		this.codeInput = codeInput;
		this.accountStore = accountStore;
		// The fragment must already be attached; its activity and application context are captured
		// once here and used later for toasts and navigation.
		this.activity = fragment.getActivity();
		this.appContext = activity.getApplicationContext();
		this.bindType = bindType;
	}
	
	public BindTokenHandler(Fragment fragment, EditText codeInput, AccountDao accountStore, int bindType, Button btn) {
		this(fragment, codeInput, accountStore, bindType);
		// Only this constructor sets confirmButton, which the cover-dialog path of bindAccount
		// disables and re-enables.
		this.confirmButton = btn;
	}

	/**
	 * 绑定时, 账号之间是否进行覆盖
	 * account			需要绑定动态码的具体账号
	 * showCover 		是否覆盖绑定账号
	 */
	public void bindAccount(final Account account, boolean showCover) {
		if (showCover) { //显示覆盖动态码提示框，并等待用户确认是否覆盖
			showCoverDialog(account);
		} else {
			verifyAndBind(account);
		}
	}

	/**
	 * 验证动态码与户号绑定
	 */
	private void verifyAndBind(final Account account) {
		// check code
		String rawCode = codeInput.getText().toString().trim();
		// A blank code stops here with a toast and no request is sent.
		if (StringUtils.isBlank(rawCode)) {
			ToastManager.getInstance(appContext).showToast(R.string.verifyCodeEmptyTips);
			return;
		}

		// Snapshot taken before the request: null means the device held no token, and
		// handleBindResult uses it to interpret the reply.
		final String preSerialNumber = TokenStorage.hasToken(appContext) ? 
				TokenStorage.getSerialNumber(appContext) : null;
		NetController.getInstance(appContext).bindAccount(activity, NetController.CancelType.CANCEL_REQUEST_AND_LOADING,
				account.getUserName(), account.getDisplayPhoneNumber(), rawCode,
				new ApiCallback<SNInfo>() {
					@Override
					public void onSuccess(ApiResult<SNInfo> result) {
						handleBindResult(accountStore, account, preSerialNumber,
								result);
					}

					@Override
					public void onFailure(ApiResult<Object> result) {
						// getActivity() is checked again because the reply arrives later, and the
						// fragment can be detached by then.
						if (fragment.getActivity() != null) {
							ToastManager.getInstance(fragment.getActivity()).showNetError(result);
						}
					}
				});
	}

	/**
	 * Returns true only when the local writes for the matched case succeed; null arguments return
	 * false without any toast.
	 */
	public boolean handleBindResult(AccountDao accountDao, 
			final Account account, String preSerialNumber, ApiResult<SNInfo> result) {
		if (accountDao == null || account == null || result == null) {
			return false;
		}
		
		boolean success = false;

		// A non-zero result code counts as failure and leaves storage untouched.
		if (result.getCode() == 0) {
			if (result.getData() != null) { // 并未绑定过账号
				// Fresh bind: the token data and the account are saved, and && skips the account
				// insert if the token save fails. The first-temp-token flag is cleared whether or
				// not the save worked.
				if (preSerialNumber == null) { // 在该设备中全新绑定, 代表初次绑定, 序列号添加, 动态码数据添加
					success = TokenStorage.save(appContext, result.getData())
							&& accountDao.add(account);
					// 第一次临时动态锁
					AppPreferences.setFirstTempToken(appContext, false);

					// Navigation is skipped if the activity is finishing. bindType CREATE switches
					// to the account tab and then the token tab, VERIFY opens the select-account
					// page, and any other value stays on the current screen.
					if (success && !activity.isFinishing()) {
						// 刷新缓存的动态码或者状态码
						TokenManager.getInstance(activity).refresh(); // 通知token 启动
						// 切换到对应的tab
						if (bindType == Constants.OPERATION_TYPE_CREATE) {
							((AbstractActivitySys) activity).switchTab(FragmentSysFooter.TabId.AccountFragment,
									BindAccountFragment.class, null, false);
							((AbstractActivitySys) activity).switchTab(FragmentSysFooter.TabId.TokenFragment,
									TokenFragment.class, null, false);
							
						} else if (bindType == Constants.OPERATION_TYPE_VERIFY) {
							((AbstractActivitySys) activity).switchPage(SelectAccountFragment.class, null, false);
						}
					} else {
						LOG.e("bind failed!!!!!");
					}
				} else { // 绑定账号, 但是已经绑定过其他账号
					// Token data arrived although the device already has a serial number; nothing
					// is written and the result stays false.
					LOG.e("error!!!");
				}
				
			} else { // 返回值中并没有动态码数据, 代表已经绑定过账号
				// No token data and an existing token: only the account row is added and the
				// stored token is kept.
				if (preSerialNumber != null) { // 该设备中也已经绑定过账号，再次绑定只做本地保存
					success = accountDao.add(account);
					if (success && !activity.isFinishing()) {
						// 切换到对应的tab
						if (bindType == Constants.OPERATION_TYPE_CREATE) {
							((AbstractActivitySys) activity).switchTab(FragmentSysFooter.TabId.AccountFragment,
									BindAccountFragment.class, null, false);
							((AbstractActivitySys) activity).switchTab(FragmentSysFooter.TabId.TokenFragment,
									TokenFragment.class, null, false);
						} else if (bindType == Constants.OPERATION_TYPE_VERIFY) {
							((AbstractActivitySys) activity).switchPage(SelectAccountFragment.class, null, false);
						}
					} else {
						LOG.e("bind failed!!!");
					}
				} else { // 应该有动态码数据, 而且动态码数据不能为空,是错误的行为
					// No token data and no local token: nothing is saved, so the result stays
					// false.
					LOG.e("error!!!!!!!!!!!!!!!!!!!!!");
				}
			}
			ToastManager.getInstance(appContext).showToast(
					success ? R.string.bindAccountSuccess : R.string.bindAccountFailed);
		} else {
			ToastManager.getInstance(appContext).showToast(R.string.bindAccountFailed);
		}
		
		return success;
	}

	/**
	 * The confirm button is disabled while the dialog is open and re-enabled by either choice. The
	 * dialog is not cancelable, so one of the two callbacks ends it.
	 */
	private void showCoverDialog(final Account account) {
		// 覆盖提示框
		confirmButton.setEnabled(false);
		SecurityTokenDialog dialog = SecurityTokenDialog.newInstance(
				fragment.getString(R.string.tip), fragment.getString(R.string.coverTokenTips), SecurityTokenDialog.TypeOfDialog.TypeOfTwoBtnsDialog);
		dialog.setOnDialogClickListener(new SecurityTokenDialog.OnDialogClickListener() {
			@Override
			public void onConfirm() {
				confirmButton.setEnabled(true);
				// 继续绑定用户
				if (activity != null) {
					verifyAndBind(account);
				}
			}

			@Override
			public void onCancel() { // 取消覆盖提示框
				confirmButton.setEnabled(true);
			}
		});
		dialog.setCancelable(false);	//点击其它区域不关闭对话框
		dialog.show(fragment.getActivity().getFragmentManager(), "coverTokenDialog");
	}
	
	public void cancelBindRequest(Context context) {
		// Reports the BIND request type to NetController as finished.
		NetController.getInstance(context).onRequestFinished(
				RequestType.BIND);
	}
}
