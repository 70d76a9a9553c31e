/*
 * Reconciles locally stored accounts with a remote list, matching them by user id, and reports
 * whether local storage changed. If both lists are empty nothing happens. If only the remote list
 * has entries, all of them are added. If only the local list has entries, everything local is
 * wiped. Otherwise local accounts missing remotely are removed and remote accounts missing locally
 * are added, and accounts on both sides are left as they are.
 */
package com.tortatix.arc.securitytoken.util;

import android.content.Context;

import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.FragmentSysFooter;
import com.tortatix.arc.securitytoken.ui.token.TempTokenFragment;

import java.util.List;
import java.util.TreeMap;

public class AccountSync {

	/**
	 * Defaults switchToToken to true, so the wipe path casts context to AbstractActivitySys and
	 * switches tabs.
	 */
	public static boolean syncAccounts(Context context, List<Account> localAccounts, List<Account> remoteAccounts) {
		return syncAccounts(context, localAccounts, remoteAccounts, true);
	}
	
	public static boolean syncAccounts(Context context, List<Account> localAccounts, List<Account> remoteAccounts, boolean switchToToken) {
		boolean changed = false;
		if ((localAccounts == null || localAccounts.isEmpty()) && (remoteAccounts == null || remoteAccounts
				.isEmpty()))
			return changed;
		
		AccountDao accountStore = new AccountDao(context);
		if ((localAccounts == null || localAccounts.isEmpty()) && (remoteAccounts != null && !remoteAccounts
				.isEmpty())) {
			accountStore.addAccounts(remoteAccounts);
			return true;
		} else if ((localAccounts != null && !localAccounts.isEmpty()) && (remoteAccounts == null || remoteAccounts
				.isEmpty())) {
			// An empty remote list clears every stored account and the token storage, resets
			// gesture settings and sets the first-temp-token flag back to true.
			accountStore.deleteAll();
			TokenStorage.clear(context);
			//如果在云端未备份账号的情况下, 删除本地所有账号时, 删除本地动态码存储的序列号
			AppPreferences.setFirstTempToken(context, true);
			GestureSettings.resetGestureSettings(context);
			//需要切换tab
			if (switchToToken) {
				 ((AbstractActivitySys)context).switchTab(FragmentSysFooter.TabId.TokenFragment, TempTokenFragment.class, null, false);
			}
			return true;
		} else {
			TreeMap<String, Account> localMap = indexByUserId(localAccounts);
			TreeMap<String, Account> remoteMap = indexByUserId(remoteAccounts);
			
			for (Account localAccount : localAccounts) {
				if (!remoteMap.containsKey(localAccount.getUserId())) {
					accountStore.remove(localAccount);
					changed = true;
				}
			}

			for (Account remoteAccount : remoteAccounts) {
				if (!localMap.containsKey(remoteAccount.getUserId())) {
					accountStore.add(remoteAccount);
					changed = true;
				}
			}
		}
		return changed;
	}
	
	/**
	 * A later account with the same user id overwrites an earlier one; callers only use key
	 * lookups, so the map's ordering plays no part.
	 */
	private static TreeMap<String, Account> indexByUserId(List<Account> accounts) {
		TreeMap<String, Account> map = new TreeMap<>();
		for(Account account : accounts) {
			map.put(account.getUserId(), account);
		}
		return map;
	}

	public static interface ResultCallback {
		void onResult(boolean changed);
	}
}
