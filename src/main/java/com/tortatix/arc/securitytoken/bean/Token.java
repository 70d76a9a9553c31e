/*
 * Plain holder for a token, its user id and an expiry value as Gson reads them from JSON; expireIn
 * stays a String and is not parsed here.
 */
package com.tortatix.arc.securitytoken.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Token {

	@Expose
	@SerializedName("token")
	private String token;

	@Expose
	@SerializedName("userId")
	private String userId;

	@Expose
	@SerializedName("expireIn")
	private String expireIn;

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public String getExpireIn() {
		return expireIn;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Token{");
		sb.append("token='").append(token).append('\'');
		sb.append(", userId='").append(userId).append('\'');
		sb.append(", expireIn='").append(expireIn).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
