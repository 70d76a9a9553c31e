/*
 * Carries the frozen state of an account as Gson fills it from the JSON fields status,
 * currentTime, forbidTime and createTime; there are no setters.
 */
package com.tortatix.arc.securitytoken.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FrozenStatus {
	/**
	 * 0表示账号当前未被冻结，非0表示当前被冻结
	 */
	@Expose
	@SerializedName("status")
	private int status;

	@Expose
	@SerializedName("currentTime")
	private long currentTime;

	@Expose
	@SerializedName("forbidTime")
	private long forbidTime;

	@Expose
	@SerializedName("createTime")
	private long createTime;

	public long getCurrentTime() {
		return currentTime;
	}

	public long getForbidTime() {
		return forbidTime;
	}

	public long getCreateTime() {
		return createTime;
	}

	/**
	 * Any non-zero status counts as frozen, so 2 returns true and 0 returns false.
	 */
	public boolean isFrozen() {
		return status != 0;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("FrozenStatus{");
		// toString labels the three time fields with names other than their JSON keys.
		sb.append("serverTime=").append(currentTime);
		sb.append(", frozenTimeLengthInSeconds=").append(forbidTime);
		sb.append(", frozenStartTime=").append(createTime);
		sb.append('}');
		return sb.toString();
	}
}
