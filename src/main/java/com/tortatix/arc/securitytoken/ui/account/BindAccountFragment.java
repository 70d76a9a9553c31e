/*
 * Lists the bound accounts and turns row actions into navigation to the unbind, manage and login
 * pages. Accounts are read from AccountDao by LoadAccountsTask when the view is created and again
 * whenever onSysAction shows the page, and each load installs a new AccountListAdapter with this
 * fragment as its listener. The title's right action syncs the list with the server through
 * NetController using the stored serial number; a successful result is merged into local storage
 * by AccountSync and then reloaded. The accounts field is shared by the loader, the add-account
 * handler and the sync handler, and stays null until the first load completes.
 */
package com.tortatix.arc.securitytoken.ui.account;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.constants.Constants;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.RequestType;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.util.AccountSync;
import com.tortatix.arc.securitytoken.util.GestureSettings;
import com.tortatix.arc.securitytoken.util.KeyboardUtils;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.view.ListViewCompat;
import com.tortatix.arc.securitytoken.view.SysTitleLayout;

import java.util.ArrayList;
import java.util.List;

public class BindAccountFragment extends BaseSystemFragment implements AccountListAdapter.AccountActionListener, SysTitleLayout.OnRightTextClickListener {
    private static final Logger LOG = Logger.getLogger(BindAccountFragment.class.getCanonicalName());

    @ViewInject(value = R.id.systitle)
    private SysTitleLayout titleLayout;
    @ViewInject(value = R.id.bindAccountListView)
    private ListViewCompat accountListView;

    /**
     * Captured in onCreateView and used by LoadAccountsTask, including on its background thread.
     */
    private Activity activity;
    private List<Account> accounts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_account, container, false);

        ViewInjector.injectView(this, contentView);
        activity = getActivity();
        LOG.d("onCreateView() getActivity()=" + getActivity());
        // The list is filled asynchronously, so accountListView shows no adapter until
        // LoadAccountsTask completes.
        refreshAccounts();
        hideKeyboard();
        titleLayout.setRightTextClickListener(this);
        return contentView;
    }

    private void closeSlidRows() {
        if (null != accountListView) {
            accountListView.shrinkListOnItemToClose();
        }
    }

    private void refreshAccounts() {
        LOG.d("refreshViewData() getActivity()=" + getActivity());
        if (getActivity() != null) {
            new LoadAccountsTask().execute();
        }
    }

    @Override
    public void onAccountUnbind(Account account) {
        Bundle args = new Bundle();
        args.putParcelable("key_account", account);
        ((AbstractActivitySys) getActivity()).showPage(UnbindAccountFragment.class, args);
    }

    @Override
    public void onAccountManage(Account account) {
        Bundle args = new Bundle();
        args.putParcelable("key_account", account);
        ((AbstractActivitySys) getActivity()).showPage(AccountManageFragment.class, args);
    }

    @Override
    public void onAddAccountClick() {
        Bundle args = new Bundle();
        args.putInt("key_operation_type", Constants.OPERATION_TYPE_CREATE);
        // The login page receives a copy of the current accounts, so later changes to this list
        // don't reach the bundle.
        args.putParcelableArrayList("key_account_list", new ArrayList<Account>(accounts));
        ((AbstractActivitySys) getActivity()).showPage(LoginFragment.class, args);
    }

    @Override
    public void onSysAction(AbstractActivitySys activity, Bundle args) {
        super.onSysAction(activity, args);
        // Open slide rows are closed before the reload replaces the adapter.
        closeSlidRows();
        hideKeyboard();
        LOG.d("needRefreshPart() getActivity()=" + getActivity());
        refreshAccounts();
        activity.setFooterVisible(true);
    }

    @Override
    public void onRightTextClick() {
        // Sync starts only after a load has produced at least one account.
        if (null != accounts && 0 != accounts.size()) {
            syncAccountList();
        }
    }

    private void syncAccountList() {
        String serialNumber = TokenStorage.getSerialNumber(getActivity());
        // Without a stored serial number no request is sent; the failure toast is shown at once.
        if (null == serialNumber) {
            ToastManager.getInstance(getActivity()).showToast(R.string.accountListSyncFailedTips);
            return;
        }
        // The sync icon is hidden while the request runs and is shown again only for the
        // RESULT_DONE and RESULT_CANCEL_REQUEST_AND_LOADING dismiss reasons; any other reason
        // leaves it hidden.
        titleLayout.setRightdrawableVisible(false);
        NetController.getInstance(getActivity()).syncAccountList(getActivity(), NetController.CancelType.CANCEL_REQUEST_AND_LOADING, serialNumber, new ApiRequest.ApiCallback<List<Account>>() {
            @Override
            public void onSuccess(ApiResult<List<Account>> result) {
                // Results arriving after the fragment is detached are dropped without touching
                // storage or the UI.
                if (getActivity() != null) {
                    saveAccountList(result.getData());
                    ToastManager.getInstance(getActivity()).showToast(R.string.accountListSyncSucessTips);
                }
            }

            @Override
            public void onFailure(ApiResult<Object> result) {
                if (getActivity() != null) {
                    ToastManager.getInstance(getActivity()).showToast(R.string.accountListSyncFailedTips);
                }
            }
        }, new NetController.RequestDismissListener() {
            @Override
            public void onResult(int reason) {
                switch (reason) {
                    case RESULT_DONE:
                    case RESULT_CANCEL_REQUEST_AND_LOADING:
                        titleLayout.setRightdrawableVisible(true);
                        break;
                }
            }
        });

    }

    private void saveAccountList(List<Account> syncAccounts) {
        // Merges the server list with the currently loaded accounts; the reload that follows
        // rebuilds the adapter from storage so the screen shows the merged result.
        AccountSync.syncAccounts(getActivity(), accounts, syncAccounts);
        LOG.d("manageLocalAccountList() getActivity()=" + getActivity());
        refreshAccounts();
    }

    private void hideKeyboard() {
        if (getActivity() != null) {
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public boolean isSysReady() {
        return true;
    }

    /**
     * Queries every stored account off the main thread and swaps the adapter in on the main
     * thread.
     */
    private class LoadAccountsTask extends AsyncTask<Void, Void, List<Account>> {
        @Override
        protected List<Account> doInBackground(Void... params) {
            return loadAccounts(params);
        }

        @Override
        protected void onPostExecute(List<Account> result) {
            onAccountsLoaded(result);
        }

        protected List<Account> loadAccounts(Void... params) {
            AccountDao dao = new AccountDao(activity);
            return dao.queryAll();
        }

        protected void onAccountsLoaded(List<Account> result) {
            super.onPostExecute(result);
            // A finishing activity skips the update, so accounts keeps its previous value.
            if (!activity.isFinishing()) {
                accounts = result;
                LOG.d("LoadBindAccountTask  onPostExecute() getActivity()=" + getActivity());
                boolean hasToken = TokenStorage.hasToken(activity);
                AccountListAdapter adapter = new AccountListAdapter(activity, BindAccountFragment.this,
                        accounts, accountListView);
                accountListView.setAdapter(adapter);
                // After a load the sync icon follows whether a token is stored, so without one
                // sync cannot be started from the title.
                updateSyncButton(hasToken);
                // With no accounts left (null or empty result), the gesture settings are reset as
                // well.
                if (accounts == null || accounts.size() == 0) {
                    GestureSettings.resetGestureSettings(activity);
                }
            }
        }
    }

    private void updateSyncButton(boolean hasToken) {
        LOG.d("refreshSyncAccountListBtnStatus() getActivity()=" + getActivity());
        titleLayout.setRightdrawableVisible(hasToken);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the account-list sync request type to NetController as finished whenever the
        // fragment pauses.
        NetController.getInstance(getActivity()).onRequestFinished(RequestType.SYNC_ACCOUNT_LIST);
    }
}
