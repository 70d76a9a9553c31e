/*
 * Account table access with a bulk insert over BaseDao.
 */
package com.tortatix.arc.securitytoken.database;

import android.content.Context;

import com.tortatix.arc.securitytoken.bean.Account;

import java.util.List;

public class AccountDao extends BaseDao<Account> {

	public AccountDao(Context context) {
		super(context, Account.class);
	}

	public void addAccounts(List<Account> accounts){

		//添加
		for (Account ac : accounts) {
			// Inserts one row at a time; add logs a failure and the loop goes on.
			add(ac);
		}
	}
}
