/*
 * Holds one message as both a Gson model and an ORMLite row in the message table. A Gson that
 * requires @Expose, such as the one ApiRequest builds, fills only id, title, content and logoUrl.
 * The read flag, read time, deletion flag and upload flag live only in the table. setMarkedRead
 * stamps readTime through the shared DATE_FORMAT, and uploadReadLog records whether that read has
 * been reported. equals and hashCode cover the server-given fields plus read.
 */
package com.tortatix.arc.securitytoken.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;

@DatabaseTable(tableName = "message")
public class Message {

	/**
	 * These column names are used in queries and must stay identical to the columnName values on
	 * the fields below.
	 */
	public static final String ID_COLUMN = "id";
	public static final String IS_READ_COLUMN = "isRead";
	public static final String READ_TIME_COLUMN = "readTime";
	public static final String IS_UPLOAD_READ_LOG_COLUMN = "isUploadReadLog";
	public static final String IS_DELETE_COLUMN = "is_delete";

	/**
	 * Fixed-width fields from year down to second, so readTime strings sort as text in time order.
	 */
	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	/**
	 * One instance is shared by every message; it formats in the default time zone and locale.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_TIME_PATTERN);

	/**
	 * id = true makes the server-given id the primary key; ORMLite does not generate it.
	 */
	@Expose
	@SerializedName("id")
	@DatabaseField(columnName = ID_COLUMN, id = true)
	private int id;

	@Expose
	@SerializedName("title")
	@DatabaseField(columnName = "title")
	private String title; // 标题

	@Expose
	@SerializedName("content")
	@DatabaseField(columnName = "content")
	private String content; // 内容

	@Expose
	@SerializedName("logoUrl")
	@DatabaseField(columnName = "logoUrl")
	private String logoUrl; // logo的URL地址

	/**
	 * 是否已读： 0 表示未读 1： 表示已读
	 */
	@DatabaseField(columnName = IS_READ_COLUMN)
	private boolean read = false;

	/**
	 * Text in DATE_TIME_PATTERN, set by setMarkedRead. It is null on a new object that was never
	 * marked.
	 */
	@DatabaseField(columnName = READ_TIME_COLUMN)
	private String readTime;

	/**
	 * Has no accessor here; it is reachable only through IS_DELETE_COLUMN.
	 */
	@DatabaseField(columnName = IS_DELETE_COLUMN)
	private boolean isDeleted;

	/**
	 * Starts false and is set to true once the read log for this message has been accepted by the
	 * server.
	 */
	@DatabaseField(columnName = IS_UPLOAD_READ_LOG_COLUMN)
	private boolean uploadReadLog = false;

	/**
	 * This is neither persisted nor serialized. It is an in-memory flag apart from the stored read
	 * column.
	 */
	private boolean markedRead = false;

	/**
	 * The int id is widened to long.
	 */
	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public boolean isRead() {
		return read;
	}

	public String getReadTime() {
		return readTime;
	}

	public boolean isUploadReadLog() {
		return uploadReadLog;
	}

	public void setUploadReadLog(boolean uploadReadLog) {
		this.uploadReadLog = uploadReadLog;
	}

	public boolean isMarkedRead() {
		return markedRead;
	}

	/**
	 * Marking read stamps readTime with the current time on every call but does not change the
	 * persisted read flag. Unmarking leaves readTime as it was.
	 */
	public void setMarkedRead(boolean markedRead) {
		this.markedRead = markedRead;
		if (markedRead) {
			Date now = new Date();
			readTime = DATE_FORMAT.format(now);
		}
	}

	/**
	 * Equality uses id, read, title, content and logoUrl. readTime, deletion, upload and marked
	 * flags are ignored, and hashCode uses the same fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Message message = (Message) o;

		if (id != message.id) {
			return false;
		}
		if (read != message.read) {
			return false;
		}
		if (content != null ? !content.equals(message.content) : message.content != null) {
			return false;
		}
		if (logoUrl != null ? !logoUrl.equals(message.logoUrl) : message.logoUrl != null) {
			return false;
		}
		if (title != null ? !title.equals(message.title) : message.title != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same 31-multiplier scheme over exactly the fields equals compares, so equal
		// messages hash alike.
		int result = id;
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (content != null ? content.hashCode() : 0);
		result = 31 * result + (logoUrl != null ? logoUrl.hashCode() : 0);
		result = 31 * result + (read ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(
				"Message{");
		sb.append("id=").append(id);
		sb.append(", title='").append(title).append('\'');
		sb.append(", content='").append(content).append('\'');
		sb.append(", logoUrl='").append(logoUrl).append('\'');
		// Printed under the label mIsRead; readTime and the other flags are left out.
		sb.append(", mIsRead=").append(read);
		sb.append('}');
		return sb.toString();
	}

}
