/*
 * Lists the accounts stored on the device so the user can pick one to answer a scanned login QR
 * code, or add another. The QR content arrives in the onSysAction extras and is forwarded,
 * together with the chosen account, to VerifyAccountFragment when the account has no token and to
 * LoginVerificationFragment when it has one. Adding an account opens LoginFragment with a copy of
 * the list. Accounts are read from the database by a background AsyncTask. The title's right
 * button syncs the list with the server through NetController, merges the result with AccountSync
 * and reloads, and the sync request is ended when the page pauses.
 */
package com.tortatix.arc.securitytoken.ui.bind;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.QRCodeContent;
import com.tortatix.arc.securitytoken.constants.Constants;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.RequestType;
import com.tortatix.arc.securitytoken.ui.account.LoginFragment;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.AccountSync;
import com.tortatix.arc.securitytoken.util.KeyboardUtils;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.view.SysTitleLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 已绑定的账号列表
 */
public class SelectAccountFragment extends BaseSystemFragment implements AccountAdapter.OnAccountActionListener,
        SysTitleLayout.OnRightTextClickListener
{
    @ViewInject(R.id.systitle)
    private SysTitleLayout titleLayout;
    /** 账号列表 */
    @ViewInject(R.id.bindAccountListView)
    private ListView accountListView;
    /** 账号列表 */
    private List<Account> accountList;
    
    /** 二维码授权实体类 */
    private QRCodeContent qrCodeContent;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_select_account, container, false);
        // Injection must run before titleLayout and accountListView are used below.
        ViewInjector.injectView(this, view);
        
        hideKeyboard();
        // The list arrives later on the main thread through showAccounts.
        loadAccounts();
        titleLayout.setRightTextClickListener(this);
        return view;
    }
    
    private void loadAccounts()
    {
        new LoadAccountsTask().execute();
    }
    
    @Override
    public void onSysAction(AbstractActivitySys activitySys, Bundle extras)
    {
        super.onSysAction(activitySys, extras);
        if (extras != null)
        {
            // Filled from the bundle that ScanCodeFragment passes under this key.
            qrCodeContent = extras.getParcelable("key_qr_code_content");
        }
        
        hideKeyboard();
        activitySys.setFooterVisible(false);
    }
    
    @Override
    public void onAccountClick(Account account, boolean hasToken)
    {
        // Both pages receive the same account and QR content; only the destination depends on
        // whether the account already holds a token.
        if (!account.hasToken())
        {
            // 不包含令牌
            Bundle bundle = new Bundle();
            bundle.putParcelable("key_account", account);
            bundle.putParcelable("key_qr_code_content", qrCodeContent);
            ((AbstractActivitySys) getActivity()).showPage(VerifyAccountFragment.class, bundle);
        }
        else
        {
            // 包含令牌
            Bundle bundle = new Bundle();
            bundle.putParcelable("key_account", account);
            bundle.putParcelable("key_qr_code_content", qrCodeContent);
            ((AbstractActivitySys) getActivity()).showPage(LoginVerificationFragment.class, bundle);
        }
    }
    
    @Override
    public void onAddAccountClick()
    {
        // 跳转到登陆界面
        Bundle bundle = new Bundle();
        bundle.putInt("key_operation_type", Constants.OPERATION_TYPE_VERIFY);
        // The list is copied into an ArrayList, the type that putParcelableArrayList takes.
        bundle.putParcelableArrayList("key_account_list", new ArrayList<Account>(accountList));
        ((AbstractActivitySys) getActivity()).showPage(LoginFragment.class, bundle);
    }
    
    @Override
    public void onRightTextClick()
    {
        // 同步账号列表
        if (accountList != null && accountList.size() != 0)
        {
            // Sync runs only after a non-empty list has loaded.
            syncAccountList();
        }
    }
    
    private void hideKeyboard()
    {
        if (getActivity() != null)
        {
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }
    
    /**
     * 同步账号列表，合并本地和服务器的账号列表
     */
    private void syncAccountList()
    {
        String serialNumber = TokenStorage.getSerialNumber(getActivity());
        // With no serial number, no request is sent and the failure tip is shown.
        if (serialNumber == null)
        {
            ToastManager.getInstance(getActivity()).showToast(R.string.accountListSyncFailedTips);
            return;
        }
        
        // The sync button stays hidden while the request runs, and the dismiss listener below
        // shows it again.
        setRightButtonVisible(false);
        NetController.getInstance(getActivity()).syncAccountList(getActivity(),
                NetController.CancelType.CANCEL_REQUEST_AND_LOADING, serialNumber,
                new ApiRequest.ApiCallback<List<Account>>()
                {
                    @Override
                    public void onSuccess(ApiResult<List<Account>> result)
                    {
                        // The response may arrive after the fragment is detached; in that case
                        // both the merge and the toast are skipped.
                        if (getActivity() != null)
                        {
                            // 合并账号列表
                            mergeAccountList(result.getData());
                            ToastManager.getInstance(getActivity()).showToast(R.string.accountListSyncSucessTips);
                        }
                    }
                    
                    @Override
                    public void onFailure(ApiResult<Object> failResult)
                    {
                        if (getActivity() != null)
                        {
                            ToastManager.getInstance(getActivity()).showToast(R.string.accountListSyncFailedTips);
                        }
                    }
                }, new NetController.RequestDismissListener()
                {
                    @Override
                    public void onResult(int reason)
                    {
                        // Only these two reasons bring the button back; any other reason leaves it
                        // hidden.
                        if (reason == RESULT_DONE || reason == RESULT_CANCEL_REQUEST_AND_LOADING)
                        {
                            setRightButtonVisible(true);
                        }
                    }
                });
    }
    
    /**
     * 合并本地和服务器的账号列表
     * @param netAccountList 服务器上的账号列表
     */
    private void mergeAccountList(List<Account> netAccountList)
    {
        // Merges the local list with the server list, passing false as AccountSync's last flag,
        // then reloads from the database so the view shows what was stored.
        AccountSync.syncAccounts(getActivity(), accountList, netAccountList, false);
        loadAccounts();
    }
    
    
    private void setRightButtonVisible(boolean visible)
    {
        titleLayout.setRightdrawableVisible(visible);
    }

    
    @Override
    public void onPause()
    {
        super.onPause();
        // 结束请求
        NetController.getInstance(getActivity()).onRequestFinished(RequestType.SYNC_ACCOUNT_LIST);
    }
    
    
    /**
     * Unlike the scan page, this page reports ready and requires a token.
     */
    @Override
    public boolean isSysReady()
    {
        return true;
    }
    
    
    @Override
	public boolean isTokenRequired() {
		return true;
	}

    /**
     * Reads all accounts off the main thread and binds them on the main thread; each reload runs a
     * new task.
     */
    private class LoadAccountsTask extends AsyncTask<Void, Void, List<Account>>
    {
        // Taken when the task is created, since the fragment may be detached before it runs.
        private final Context context = getActivity();

        @Override
        protected List<Account> doInBackground(Void... params)
        {
            return queryAccounts(params);
        }
        
        @Override
        protected void onPostExecute(List<Account> result)
        {
            showAccounts(result);
        }
        
        protected  List<Account> queryAccounts(Void... params)
        {
            AccountDao accountDao = new AccountDao(context);
            return accountDao.queryAll();
        }
        
        protected void showAccounts(List<Account> result)
        {
            super.onPostExecute(result);
            Activity activity = getActivity();
            // Skips binding when the fragment is detached or its activity is finishing.
            if (activity != null && !activity.isFinishing())
            {
                accountList = result;
                // A new adapter for each load, with this fragment as the listener for account
                // clicks and for adding an account.
                AccountAdapter adapter = new AccountAdapter(accountList, activity, SelectAccountFragment.this);
                accountListView.setAdapter(adapter);
                // The sync button shows only when there is something to sync, matching the check
                // in onRightTextClick.
                setRightButtonVisible(accountList.size() != 0);
            }
        }
        
    }
}
