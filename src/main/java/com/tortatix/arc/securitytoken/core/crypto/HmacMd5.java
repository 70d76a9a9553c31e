/*
 * Computes HMAC-MD5. init builds 64-byte inner and outer pads from the key and feeds the inner pad
 * to a running MD5, process streams message bytes into that MD5, and finish hashes the outer pad
 * followed by the inner digest. Calls must go init, then process, then finish.
 */
package com.tortatix.arc.securitytoken.core.crypto;

import com.tortatix.arc.securitytoken.core.ByteBuf;

/**
 * 实现了 HMAC-MD5加密算法
 *
 */
public final class HmacMd5 extends Transform {
	private Md5Digest digest;
	private ByteBuf opadKey;

	public HmacMd5() {
		digest = new Md5Digest();
		opadKey = new ByteBuf(64);
	}

	/**
	 * 初始化
	 */
	@Override
	public void init(ByteBuf key) {
		ByteBuf ipadKey = new ByteBuf(64);
		int i = 0;
		int len = key.getLength();

		// A key longer than the 64-byte block is replaced by its 16-byte MD5, so len becomes 16.
		if (len > 64) {
			ByteBuf buf = Md5Digest.md5Of(key);
			ipadKey.copyFrom(buf);
			opadKey.copyFrom(buf);
			len = buf.getLength();
		} else {
			ipadKey.copyFrom(key);
			opadKey.copyFrom(key);
		}

		for (i=0; i<len; i++) {
			ipadKey.setByte(i, (byte)(ipadKey.byteAt(i) ^ 0x36));
			opadKey.setByte(i, (byte)(opadKey.byteAt(i) ^ 0x5c));
		}

		// Pad bytes past the key act as zero key bytes, so they hold the bare constants.
		for (i=len; i<64; i++) {
			ipadKey.setByte(i, (byte)0x36);
			opadKey.setByte(i, (byte)0x5c);
		}

		ipadKey.setLength(64);
		opadKey.setLength(64);

		digest.process(ipadKey);
	}

	@Override
	public ByteBuf process(ByteBuf buf) {
		digest.process(buf);
		return buf;
	}

	@Override
	public ByteBuf finish(ByteBuf out) {
		digest.finish(out);

		Md5Digest digest2 = new Md5Digest();
		digest2.process(opadKey);
		digest2.process(out);
		return digest2.finish(out);
	}
}
