/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters, or null if hashing throws,
 * which includes a null argument.
 */
package com.tortatix.arc.securitytoken.util;

import java.security.MessageDigest;

/**
 * MD5
 */
public final class Md5Util {
	public static String md5(String str) {
		char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
				'b', 'c', 'd', 'e', 'f' };
		String digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			byte[] digestBytes = md.digest();
			char hexChars[] = new char[32];
			int tmp;
			// Each byte fills two chars, high nibble then low; the 0xf mask drops sign extension,
			// so byte -1 becomes "ff".
			for (int i = 0, j = 0; i < 16; i++, j++) {
				tmp = digestBytes[i];
				hexChars[j++] = hex[(tmp >>> 4) & 0xf];
				hexChars[j] = hex[tmp & 0xf];
			}
			digest = new String(hexChars);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return digest;
	}
}
