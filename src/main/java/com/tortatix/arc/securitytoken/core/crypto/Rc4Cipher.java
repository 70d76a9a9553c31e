/*
 * Implements the RC4 stream cipher. init runs the key schedule over a 256-entry permutation, and
 * process XORs each byte in place with the next keystream byte. index and sum persist, so one
 * stream may span several buffers, and encryption and decryption are the same operation.
 */
package com.tortatix.arc.securitytoken.core.crypto;

import com.tortatix.arc.securitytoken.core.ByteBuf;

/**
 * 
 * RC4算法
 *
 */
public final class Rc4Cipher extends Transform {
	private byte[] sbox = new byte[256];
	private byte index;
	private byte sum;

	/**
	 * 使用密钥key初始化加密算法
	 *
	 */
	@Override
	public void init(ByteBuf key) {
		int keyLen = key.getLength();
		int i=0;
		for (i=0; i<256; i++) {
			sbox[i] = (byte)i;
		}
		int j = 0;
		for (i=0; i<256; i++) {
			// Summing signed bytes stays correct because j is masked to 0..255. An empty key makes
			// i % keyLen throw ArithmeticException.
			j += sbox[i] + key.byteAt(i % keyLen);
			byte b = sbox[i];
			sbox[i] = sbox[j & 0xff];
			sbox[j & 0xff] = b;
		}

		index = sum = 0;
	}

	/**
	 * 处理数据
	 *
	 */
	@Override
	public ByteBuf process(ByteBuf buf) {
		int len = buf.getLength();
		for (int i=0; i<len; i++) {
			sum += sbox[++index & 0xff];
			byte b = sbox[index & 0xff];
			sbox[index & 0xff] = sbox[sum & 0xff];
			sbox[sum & 0xff] = b;

			byte k = (byte)(sbox[index & 0xff] + sbox[sum & 0xff]);

			byte v = buf.byteAt(i);
			buf.setByte(i, (byte)(sbox[k & 0xff] ^ v));
		}
		return buf;
	}
}
