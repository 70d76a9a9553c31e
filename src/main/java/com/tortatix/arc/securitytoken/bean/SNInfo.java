/*
 * Holds the sn, time, pass and rand values Gson reads from JSON, plus a local creation time. That
 * creation time measures how far the time field lies behind the moment the object was built.
 */
package com.tortatix.arc.securitytoken.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SNInfo {
	@Expose
	@SerializedName("sn")
	private String sn;

	@Expose
	@SerializedName("time")
	private long time;

	@Expose
	@SerializedName("pass")
	private String pass;

	@Expose
	@SerializedName("rand")
	private String rand;

	private long createdTime;

	public SNInfo() {
		// Only this constructor records the creation time; the four-argument constructor leaves
		// createdTime at 0.
		createdTime = System.currentTimeMillis();
	}

	public SNInfo(String sn, long time, String pass, String rand) {
		this.sn = sn;
		this.time = time;
		this.pass = pass;
		this.rand = rand;
	}

	public String getSn() {
		return sn;
	}

	public long getTime() {
		return time;
	}

	public String getPass() {
		return pass;
	}

	public String getRand() {
		return rand;
	}

	public long getElapsedTime() {
		// Local creation time minus the time field, so an object created at 5000 with time 3000
		// gives 2000. The result is meaningful only when time uses the same clock and unit as
		// System.currentTimeMillis.
		return createdTime - time;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("SNInfo{");
		sb.append("mSn='").append(sn).append('\'');
		sb.append(", mTime='").append(time).append('\'');
		sb.append(", mPass='").append(pass).append('\'');
		sb.append(", mRand='").append(rand).append('\'');
		sb.append('}');
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Compares the four data fields and ignores createdTime, so copies built at different
		// moments are still equal.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		SNInfo snInfo = (SNInfo) o;

		if (time != snInfo.time) {
			return false;
		}
		if (!pass.equals(snInfo.pass)) {
			return false;
		}
		if (!rand.equals(snInfo.rand)) {
			return false;
		}
		if (!sn.equals(snInfo.sn)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = sn.hashCode();
		result = 31 * result + (int) (time ^ (time >>> 32));
		result = 31 * result + pass.hashCode();
		result = 31 * result + rand.hashCode();
		return result;
	}
}
