/*
 * Holds one authenticated account in three forms: an ORMLite row in the account table keyed by
 * userId, an object Gson fills from the exposed JSON fields, and a Parcelable passed between
 * Android components. Lock state is three stored values: a flag, a start time and a duration in
 * seconds. isLocked and isLockExpired compare these with TokenStorage.getElapsedTime on each call
 * rather than storing an expiry. Identity for equals and hashCode rests on userId and userName
 * only, so an account with a changed token or lock still equals its older copy.
 */
package com.tortatix.arc.securitytoken.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.util.AccountValidator;
import com.tortatix.arc.securitytoken.util.StringUtils;

/**
 * auth account model
 */
@DatabaseTable(tableName = "account")
public class Account implements Parcelable, Cloneable {
	
	@Expose
	@SerializedName("username")
	@DatabaseField(columnName = "userName")
	private String userName;

	@Expose
	@SerializedName("userid")
	@DatabaseField(columnName = "userId", id = true)
	private String userId;

	@DatabaseField(columnName = "localNickName")
	private String localNickName;
	
	@Expose
	@SerializedName("mobile")
	@DatabaseField(columnName = "phoneNumber")
	private String phoneNumber;

	/**
	 * Has no database column, so it is kept only through JSON and the Parcel, not in the account
	 * table.
	 */
	@Expose
	@SerializedName("sn")
	private String sn;
	
	/**
	 * Stored locally but not exposed to JSON; toString prints it only through
	 * StringUtils.maskSecret.
	 */
	@DatabaseField(columnName = "token")
	private String token;

	@DatabaseField(columnName = "isLock")
	private boolean locked;

	/**
	 * Read against TokenStorage.getElapsedTime, so it must come from that same clock, in
	 * milliseconds.
	 */
	@DatabaseField(columnName = "lockStartTime")
	private long lockStartTime;

	@DatabaseField(columnName = "lockDurationInSeconds")
	private long lockDurationInSeconds;

	/**
	 * No-arg constructor required by ORMLite.
	 */
	public Account() {
	}

	/**
	 * Reconstruct our account from a supplied Parcel.
	 */
	public Account(Parcel parcel) {
		// Reads fields in exactly the order writeToParcel writes them; changing one side without
		// the other shifts every later value.
		this.userName = parcel.readString();
		this.userId = parcel.readString();
		String displayName = parcel.readString();
		this.localNickName = displayName == null ? "" : displayName;
		this.phoneNumber = parcel.readString();
		this.sn = parcel.readString();
		this.token = parcel.readString();
		this.lockStartTime = parcel.readLong();
		// The lock flag travels as an int, with 1 meaning locked and anything else unlocked.
		this.locked = parcel.readInt() == 1;
		this.lockDurationInSeconds = parcel.readLong();
	}

	public String getUserName() {
		return userName;
	}

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean hasToken() {
		// A whitespace-only token counts as no token, for example "  " trims to "" and returns
		// false.
		return this.token != null && !"".equals(token.trim());
	}

	public void setPhoneNumber(String phone) {
		this.phoneNumber = phone;
	}

	public boolean isLocked(Context context) {
		// True only while the flag is set and the lock window has not run out. isLockExpired
		// covers the case where the flag is set and the window is over, and both return false when
		// the flag is clear.
		return this.locked && isLockActive(context, lockStartTime);
	}

	public long getLockStartTime() {
		return lockStartTime;
	}

	public void setLockState(boolean locked, long startTime, long duration) {
		this.locked = locked;
		this.lockStartTime = startTime;
		this.lockDurationInSeconds = duration;
	}

	public boolean isLockExpired(Context context) {
		return this.locked && !isLockActive(context, lockStartTime);
	}

	private boolean isLockActive(Context context, long lockStartTime) {
		long currentTime = TokenStorage.getElapsedTime(context);

		// The duration is converted to milliseconds before comparison. With lockStartTime 10000
		// and a 60-second duration, elapsed time 69999 gives 59999 < 60000, so the lock is still
		// active, while 70000 gives 60000, so it is no longer active.
		return (currentTime - lockStartTime) < (getLockDurationInSeconds() * 1000);
	}

	public long getLockDurationInSeconds() {
		return lockDurationInSeconds;
	}

	public String getPhoneNumberWithoutCountryCode() {
		return AccountValidator.stripCountryCode(phoneNumber);
	}
	
	public String getCountryCode() {
		return AccountValidator.getCountryCode(phoneNumber);
	}

	public String getDisplayPhoneNumber() {
		// Drops the country code only when AccountValidator accepts the number; otherwise the
		// stored text is shown unchanged.
		if (AccountValidator.isValidPhoneNumber(phoneNumber)) {
			return AccountValidator.stripCountryCode(phoneNumber);
		}
		return phoneNumber;
	}

	public String getLocalNickName() {
		return localNickName;
	}

	public void setLocalNickName(String localNickName) {
		this.localNickName = localNickName;
	}

	@Override
	public Object clone() {
		try {
			// Shallow copy from Object.clone; returns null instead of throwing if cloning fails.
			return super.clone();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof Account)) {
			return false;
		}

		Account other = (Account) o;
		// Only userId and userName decide equality; token, phone, nickname and lock state are
		// ignored, matching hashCode.
		if (!userId.equals(other.userId)) {
			return false;
		}
		if (!userName.equals(other.userName)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = userName.hashCode();
		result = 31 * result + userId.hashCode();
		return result;
	}

	public boolean hasSn() {
		return !StringUtils.isBlank(sn);
	}

	public boolean hasPhoneNumber() {
		return phoneNumber != null && !StringUtils.isBlank(phoneNumber);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Account{");
		sb.append("userName='").append(userName).append('\'');
		sb.append(", userId='").append(userId).append('\'');
		sb.append(", localNickName='").append(localNickName).append('\'');
		sb.append(", phoneNumber='").append(phoneNumber).append('\'');
		sb.append(", token='").append(StringUtils.maskSecret(token)).append('\'');
		sb.append(", isLock=").append(locked);
		sb.append(", lockStartTime=").append(lockStartTime);
		sb.append(", lockDurationInSeconds=").append(lockDurationInSeconds);
		sb.append(", originalSN='").append(sn).append('\'');
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Record our account object into a supplied Parcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userName);
		dest.writeString(userId);
		dest.writeString(localNickName);
		dest.writeString(phoneNumber);
		dest.writeString(sn);
		dest.writeString(token);
		dest.writeLong(lockStartTime);
		dest.writeInt(locked ? 1 : 0);
		dest.writeLong(lockDurationInSeconds);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelable factory that rebuilds accounts through the Parcel constructor.
	 */
	public static final Creator<Account> CREATOR = new Creator<Account>() {
		/** {@inheritDoc} */
		@Override
		public Account createFromParcel(Parcel source) {
			return new Account(source);
		}

		/** {@inheritDoc} */
		@Override
		public Account[] newArray(int size) {
			return new Account[size];
		}
	};
}
