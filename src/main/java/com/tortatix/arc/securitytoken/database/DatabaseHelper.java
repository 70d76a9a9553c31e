/*
 * Defines the local SQLite schema through ORMLite: a fresh install creates the Message, Account
 * and BackgroundImage tables, and an upgrade from version 1 adds the token and lock columns to
 * account. getHelper hands out the instance managed by OpenHelperManager, so all DAOs share one
 * helper.
 */
package com.tortatix.arc.securitytoken.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.BackgroundImage;
import com.tortatix.arc.securitytoken.bean.Message;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private Context context;

	private static final String DATABASE_NAME ="local_db"; 
	/**
	 * Raising this triggers onUpgrade on existing installs; onUpgrade handles only oldVersion 1.
	 */
	private static final int DATABASE_VERSION = 2; 
	
	public static DatabaseHelper getHelper(Context context) {
		return OpenHelperManager.getHelper(context, DatabaseHelper.class);
	}

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		//创建表   
		try {
			// A table creation failure is only logged, and the tables after it are skipped.
			TableUtils.createTable(connectionSource, Message.class);
			TableUtils.createTable(connectionSource, Account.class);
			TableUtils.createTable(connectionSource, BackgroundImage.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,ConnectionSource connectionSource, int oldVersion, int newVersion) {
		if(oldVersion == 1){
			try {
				//添加字段
				getDao(Account.class).executeRaw("ALTER TABLE account ADD COLUMN token VARCHAR;");
				getDao(Account.class).executeRaw("ALTER TABLE account ADD COLUMN isLock BOOLEAN default false;");
				getDao(Account.class).executeRaw("ALTER TABLE account ADD COLUMN lockStartTime LONG;");
				getDao(Account.class).executeRaw("ALTER TABLE account ADD COLUMN lockDurationInSeconds LONG;");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	protected void releaseHelper() {
		OpenHelperManager.releaseHelper();
	}
}
