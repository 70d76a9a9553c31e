/*
 * Lets the user reset a forgotten gesture by entering the name of one of the stored accounts. Each
 * onResume reloads all accounts from the database on a background task. The confirm button is
 * enabled only while the input is not blank and is at least six characters long, and the
 * keyboard's done action also requires valid input. On confirm the name is looked up in the loaded
 * list, and a match is sent with verifyTodoWhat to ResetGestureByVerifyCodeFragment, through
 * ActivityGestureVerify in mode 2 and through the system activity otherwise. If nothing matches, a
 * toast is shown.
 */
package com.tortatix.arc.securitytoken.ui.setting;

import android.os.AsyncTask;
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
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.util.ToastUtils;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.ui.common.ActivityGestureVerify;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;

import java.util.List;

/**
 * 通过账号验证重置手势密码的页面
 */
public class ResetGestureFragment extends BaseSystemFragment implements View.OnClickListener,
		ActivityGestureVerify.GestureVerifyCallback {

	@ViewInject(value=R.id.inputAnyAccounEditText)
	private EditText accountEditText;
	
	@ViewInject(value=R.id.sureBtn)
	private Button sureButton;
	
	/**
	 * Null until the first load finishes; a lookup before then finds nothing and shows the
	 * not-bound toast.
	 */
	private List<Account> accountList;
	
	/**
	 * Set by findMatchingAccount when a name matches, then sent on under key_account.
	 */
	private Account selectedAccount = null;

	/**
	 * Stays -1 until extras set it; only the value 2 changes the route taken in submitAccount.
	 */
	private int verifyTodoWhat = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reset_gesture_by_account,
				container, false);
		ViewInjector.injectView(this, view);
		
		initViews();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the list is read again each time the page comes back to the
		// front.
		new AccountLoadTask().execute();
	}
	
	private void initViews() {
		sureButton.setOnClickListener(this);

		accountEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				updateSureEnabled();
			}
		});

		accountEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE && isInputValid()) {
					submitAccount();
					return true;
				}
				return false;
			}
		});
	}

	private void updateSureEnabled() {
		if (isInputValid()) {
			// Changes the button only when its state differs from the input's validity, since this
			// runs on every text change.
			if (!sureButton.isEnabled()) {
				sureButton.setEnabled(true);
			}
		} else {
			if (sureButton.isEnabled()) {
				sureButton.setEnabled(false);
			}
		}
	}

	private boolean isInputValid() {
		String strAccount = accountEditText.getText().toString();
		// "abcde" fails on length and "abcdef" passes; a string of only spaces fails through
		// isBlank, whatever its length.
		if (StringUtils.isBlank(strAccount) || strAccount.length() < 6) {
			return false;
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sureBtn:
			submitAccount();
			break;
		default:
			break;
		}
	}

	private void submitAccount() {
		// Empty text returns quietly, with no toast.
		if(StringUtils.isEmpty(accountEditText.getText().toString()))
			return;

		boolean isExist = findMatchingAccount();

		if (isExist) {
			Bundle bundle = new Bundle();

			bundle.putParcelable("key_account", selectedAccount);
			bundle.putInt("verify_gesture_todo_what", verifyTodoWhat);

			// Mode 2 runs inside ActivityGestureVerify and opens the next page with its
			// startFragment; every other mode uses the system activity's showPage.
			if (verifyTodoWhat == 2) {
				((ActivityGestureVerify)getActivity()).startFragment(ResetGestureByVerifyCodeFragment.class, bundle);
			} else {
				((AbstractActivitySys)getActivity()).showPage(ResetGestureByVerifyCodeFragment.class, bundle);
			}

		} else {
			ToastUtils.showShortToast(getActivity(), getString(R.string.input_account_not_bind));
		}
	}

	/**
	 * 查找账号列表中是否含有某个账号
	 *
	 * @return true：绑定过 false：没有绑定过
	 */
	private boolean findMatchingAccount() {
		// A null or empty list returns false and leaves selectedAccount unchanged.
		if (accountList == null || accountList.size() == 0) {
			return false;
		}

		boolean isExist = false;

		for (Account account : accountList) {
			// An exact, case-sensitive match on the user name; if names repeat, the first account
			// in list order is used.
			if (account.getUserName().equals(accountEditText.getText().toString())) {
				isExist = true;
				selectedAccount = account;
				break;
			}
		}

		return isExist;
	}
	
	/**
	 * Reads the mode for the system activity host, the same way onVerifyPrepared does for the
	 * verify activity.
	 */
	@Override
	public void onSysAction(AbstractActivitySys mainActivity, Bundle extras) {
		super.onSysAction(mainActivity, extras);
		mainActivity.setFooterVisible(false);

		if (extras != null) {
			verifyTodoWhat = extras.getInt("verify_gesture_todo_what", -1);
		}
	}

	@Override
	public void onVerifyPrepared(ActivityGestureVerify context, Bundle extras) {
		if (extras != null) {
			verifyTodoWhat = extras.getInt("verify_gesture_todo_what", -1);
		}
	}

	@Override
	public Bundle provideBundle(ActivityGestureVerify context) {
		return null;
	}

	/**
	 * 获取账号数据
	 */
	private class AccountLoadTask extends AsyncTask<Void, Void, List<Account>> {

		@Override
		protected List<Account> doInBackground(Void... params) {
			// Runs off the main thread; onPostExecute then stores the result on the main thread.
			return loadAccounts(params);
		}

		@Override
		protected void onPostExecute(List<Account> result) {
			saveAccounts(result);
		}

		protected List<Account> loadAccounts(Void... params) {
			AccountDao dao = new AccountDao(getActivity());
			return dao.queryAll();
		}

		protected void saveAccounts(List<Account> accounts) {
			// Drops the result if the fragment no longer has an activity when loading ends.
			if (getActivity() != null) {
				accountList = accounts;
			}
		}
		
	}

}
