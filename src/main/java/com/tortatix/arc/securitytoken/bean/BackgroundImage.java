/*
 * Describes a custom background picture with a display window. ORMLite stores it in the
 * backgroundImages table with a generated id, and it is filled from the JSON start, end and picUrl
 * fields. The window bounds are kept as text in yyyyMMddHHmmss form and parsed into Calendar
 * objects on each call, which isInTimeRange and hasEnded compare with the current time.
 */
package com.tortatix.arc.securitytoken.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.logging.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 定制背景数据实体
 */
@DatabaseTable(tableName = "backgroundImages")
public class BackgroundImage {

	private static final Logger logger = Logger.getLogger(BackgroundImage.class
			.getCanonicalName());
	private static final String DATE_PATTERN = "yyyyMMddHHmmss";

	@Expose
	@SerializedName("start")
	@DatabaseField(columnName = "startTime")
	private String startTime; // 开始时间

	@Expose
	@SerializedName("end")
	@DatabaseField(columnName = "endTime")
	private String endTime; // 结束时间

	@Expose
	@SerializedName("picUrl")
	@DatabaseField(columnName = "picUrl")
	private String picUrl; // 图片地址

	@DatabaseField(columnName = "id", generatedId = true)
	private int id;

	/**
	 * An instance field rather than a shared static one, so each image parses with its own
	 * SimpleDateFormat.
	 */
	private DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);

	public Calendar getStartTime() {
		return parseTime(startTime);
	}

	public Calendar getEndTime() {
		return parseTime(endTime);
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getPicUrl() {
		return picUrl;
	}

	/**
	 * Both bounds are exclusive: the current moment must be strictly after the start and strictly
	 * before the end. A bound that fails to parse comes back as a null Calendar and makes the
	 * result false.
	 */
	public boolean isInTimeRange() {
		Calendar currTime = Calendar.getInstance();
		Calendar startTime = getStartTime();
		// A blank start parses to the moment of parsing, which is not earlier than currTime taken
		// just before, so a blank start yields false.
		if (startTime == null || !currTime.after(startTime)) {
			return false;
		}

		Calendar endTime = getEndTime();
		if (endTime == null || !currTime.before(endTime)) {
			return false;
		}

		return true;
	}

	public boolean hasEnded() {
		Calendar currTime = Calendar.getInstance();
		return currTime.after(getEndTime());
	}

	/**
	 * 格式化日期字串为一个 Calendar 对象
	 */
	private Calendar parseTime(String time) {
		// Blank text returns the current time rather than null. Text that does not match the
		// pattern makes parse throw, the stack trace is printed and null is returned.
		try {
			if (StringUtils.isBlank(time)) {
				return Calendar.getInstance();
			}
			Date date = dateFormat.parse(time);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			return calendar;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BackgroundImage)) {
			return false;
		}

		BackgroundImage that = (BackgroundImage) o;

		// Equality and hashCode use the three text fields only, so the generated id does not
		// affect them.
		if (endTime != null ? !endTime.equals(that.endTime)
				: that.endTime != null) {
			return false;
		}
		if (picUrl != null ? !picUrl.equals(that.picUrl) : that.picUrl != null) {
			return false;
		}
		if (startTime != null ? !startTime.equals(that.startTime)
				: that.startTime != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = startTime != null ? startTime.hashCode() : 0;
		result = 31 * result + (endTime != null ? endTime.hashCode() : 0);
		result = 31 * result + (picUrl != null ? picUrl.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("BackgroundImage{");
		sb.append("startTime='").append(startTime).append('\'');
		sb.append(", endTime='").append(endTime).append('\'');
		sb.append(", picUrl='").append(picUrl).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
