/*
 * Message table access that hides soft-deleted rows, tracks read and upload state, and keeps the
 * highest message id added in SharedPreferences. Each successful insert, through add or
 * addMessage, updates that maximum; cleanupRead deletes read messages whose read log is uploaded
 * and only marks the rest as deleted.
 */
package com.tortatix.arc.securitytoken.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.tortatix.arc.securitytoken.bean.Message;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class MessageDao extends BaseDao<Message>
{
	private static final String PREFS_NAME = "messge";
	private static final String MAX_MESSAGE_ID_KEY = "max_message_id";

	@Override
	public boolean add(Message message)
	{
		// Routes the base add through addMessage so the stored max id stays current.
		return addMessage(message);
	}

	public MessageDao(Context context)
	{
		super(context, Message.class);

		this.context = context;
	}

	public boolean addMessage(Message message)
	{
		// Calls super.add, not add, because add is overridden to call this method and would
		// recurse.
		boolean flags = super.add(message);
		if (flags)
			saveMaxId(message.getId());

		return flags;
	}

	public boolean hasUnread()
	{
		boolean ret = false;
		try {
			List<Message> cal = dao.queryBuilder().where().eq("isRead", false).query();
			ret = cal != null && cal.size() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**未上传过的阅读记录表*/
	public List<Message> getUnuploadedReads(){
		List<Message> list = new ArrayList<Message>();
		try {
			// No is_delete filter, so read messages hidden by cleanupRead are still returned for
			// upload.
			list.addAll(dao.queryBuilder().where().eq("isUploadReadLog", false).and().eq("isRead", true).query());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public List<Message> queryAll() {
		List<Message> list = new ArrayList<Message>();
		try {
			// Only rows not marked is_delete; an exception yields an empty list.
			list.addAll(dao.queryBuilder().where().eq("is_delete", false).query());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public boolean markRead(Message message)
	{
		boolean ret = false;
		try {

			UpdateBuilder<Message,? extends Object> ub = dao.updateBuilder();
			ub.updateColumnValue("isRead", true);
			ub.updateColumnValue("readTime", message.getReadTime()).where().eq("id", message.getId());
			ret = ub.update() == 1;

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public int cleanupRead()
	{
		int ret = 0;
		try {

			DeleteBuilder<Message,? extends Object> db = dao.deleteBuilder();

			db.where().eq("isRead", true).and().eq("isUploadReadLog", true);
			// Example: 3 read and uploaded, 2 read not uploaded gives 3 deleted, 2 marked, and a
			// return of 5.
			ret = db.delete();

			//已读 但 并未上传阅读记录的  转为移除状态
			UpdateBuilder<Message,? extends Object> ub = dao.updateBuilder();
			//设置更新哪些字段，值是什么
			ub.updateColumnValue("is_delete", true).where().eq("isRead", true).and().eq("isUploadReadLog", false);
			ret += ub.update();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private boolean saveMaxId(long maxId)
	{
		// Mode 0 is MODE_PRIVATE. With 10 stored, adding id 7 writes nothing and returns false;
		// adding 12 stores 12 and returns the commit result.
		SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = null;

		long lastMaxId = setting.getLong(MAX_MESSAGE_ID_KEY, 0);

		if (maxId > lastMaxId) {
			editor = setting.edit();
			editor.putLong(MAX_MESSAGE_ID_KEY, maxId);
			return editor.commit();
		}
		return false;
	}

	public Long getMaxId()
	{
		SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, 0);
		// 0 when nothing has been stored yet.
		long lastMaxId = setting.getLong(MAX_MESSAGE_ID_KEY, 0);
		return lastMaxId;
	}
}
