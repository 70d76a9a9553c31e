/*
 * Turns a gesture sequence into the hashed form that is stored and compared, through Md5Util.
 */
package com.tortatix.arc.securitytoken.util;

/**
 * 手势密码编码: the stored gesture key and the verifier both compare this form, never the raw
 * point sequence.
 */
public final class PasswordEncoder {

	/**
	 * One-way and deterministic: the same sequence always gives the same 32 hex characters.
	 */
	public static String encode(String password) {
		return Md5Util.md5(password);
	}
}
