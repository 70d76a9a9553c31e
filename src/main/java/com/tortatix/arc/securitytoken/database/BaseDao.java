/*
 * Generic ORMLite wrapper: the constructor fetches the shared DatabaseHelper and a Dao for the
 * entity class, and each method logs SQL errors and returns a neutral result.
 */
package com.tortatix.arc.securitytoken.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BaseDao<T> {
	
	private DatabaseHelper helper;
	protected Dao<T,? extends Object> dao;
	/**
	 * Not set here; subclasses that need it assign it themselves.
	 */
	protected Context context;
	
	public BaseDao(Context context,Class<T> clazz){
		try {
			helper = DatabaseHelper.getHelper(context);
			dao = helper.getDao(clazz);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public boolean remove(T obj) {
		boolean flags = false;
		try {
			// True only when exactly one row is affected; zero rows or an exception give false, as
			// in add and update below.
			flags = dao.delete(obj) == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flags;
	}

	public boolean add(T obj) {
		boolean flags = false;
		try {
			flags = dao.create(obj) == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flags;
	}

	public boolean update(T obj) {
		boolean flags = false;
		try {
			flags = dao.update(obj) == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flags;
	}

	public List<T> queryAll() {
		List<T> cal = null;
		try {
			cal = dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
			cal = new ArrayList<T>();
		}
		return cal;
	}

	public int deleteAll(){
		int ret = 0;
		try {
			List<T> cal = dao.queryForAll();
			if(cal!=null&&cal.size()>0){
				// Returns the number of rows deleted; an empty table skips the delete and yields
				// 0.
				ret = dao.delete(cal);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public void release() {  
		// The constructor took a helper reference from OpenHelperManager, which counts uses; this
		// gives one back.
		helper.releaseHelper();  
    }  
}
