/*
 * Encrypts a string with an RSA public key supplied as Base64-encoded X.509 data and returns the
 * ciphertext as Base64. parsePublicKey rebuilds the key, and encryptWithPublicKey runs one PKCS#1
 * encryption and turns any failure into null.
 */
package com.tortatix.arc.securitytoken.util;

import android.content.Context;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaEncryptor {
	public static final String RSA_ALGORITHM = "RSA";
	public static final String EMPTY_STRING = "";
	
	/**
	 * Parse an X509 encoded public key from base-64 encoded string.
	 * 
	 * @param algorithm
	 * @param base64EncodedKey
	 * @throws NoSuchAlgorithmException
	 * @throws Exception
	 */
	private static PublicKey parsePublicKey(String algorithm,String base64EncodedKey)
			throws NoSuchAlgorithmException, Exception {
		// 生成公钥
		byte[] buffer = Base64.decode(base64EncodedKey, Base64.DEFAULT);
		KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
		// The decoded bytes must be an X.509 SubjectPublicKeyInfo structure, otherwise
		// generatePublic throws.
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
		return keyFactory.generatePublic(keySpec);
	}

	
	/**
	 * 使用公钥加密
	 * 
	 * @param context
	 * @param original
	 * @param base64EncodedKey 指定的公钥
	 * @return 失败返回null
	 */
    public static String encryptWithPublicKey(Context context,
			String original,String base64EncodedKey) {
		try {
			final PublicKey publicKey = parsePublicKey(RSA_ALGORITHM, base64EncodedKey);
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// Single block: input may be at most the key size in bytes minus 11, e.g. 117 bytes
			// for a 1024-bit key; longer input throws and yields null.
			byte[] outbuf = cipher.doFinal(original.getBytes());

			// DEFAULT flags insert line breaks into the Base64 output.
			return Base64.encodeToString(outbuf, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;

	}

}
