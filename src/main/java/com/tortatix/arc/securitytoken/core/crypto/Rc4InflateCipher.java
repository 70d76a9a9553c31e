/*
 * Decrypts with RC4 and then decompresses with LzInflater. Both keep state, so chunks must arrive
 * in stream order.
 */
package com.tortatix.arc.securitytoken.core.crypto;

import com.tortatix.arc.securitytoken.core.ByteBuf;

/**
 * 
 * 包含了rc4和lz的加密类
 *
 */
public class Rc4InflateCipher extends Transform {

	private Rc4Cipher rc4 = new Rc4Cipher();
	private LzInflater inflater = new LzInflater();

	@Override
	public void init(ByteBuf key) {
		rc4.init(key);
	}

	@Override
	public ByteBuf process(ByteBuf buf) {
		return inflater.process(rc4.process(buf));
	}
}
