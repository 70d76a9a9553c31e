/*
 * Wraps the platform MD5 MessageDigest as a Transform. process feeds bytes into a running hash,
 * and finish writes the 16-byte digest into out and resets the hash. md5Of hashes a whole buffer
 * at once, and clone copies the in-progress state so a shared prefix is hashed once.
 */
package com.tortatix.arc.securitytoken.core.crypto;

import com.tortatix.arc.securitytoken.core.ByteBuf;
import java.security.MessageDigest;

/***********************************************************************************************
 * Java的MD5算法
 *
 */
public final class Md5Digest extends Transform implements Cloneable {

	private MessageDigest md = null;

        public Md5Digest() {
		try {
			// If MD5 is unavailable, md stays null and process and finish leave their buffers
			// unchanged.
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) { }
	}

	@Override
	public Object clone() {
		try {
			Md5Digest md5 = (Md5Digest)super.clone();
			md5.md = (MessageDigest)md.clone();
			return md5;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 生成MD5散列值
	 * 
	 * @param buf
	 * @return bytes
	 */
	public static ByteBuf md5Of(ByteBuf buf) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return new ByteBuf(md.digest(buf.toArray()));
		} catch (Exception e) {
			return new ByteBuf();
		}
	}

	/**
	 * 处理数据
	 */
	@Override
	public ByteBuf process(ByteBuf buf) {
		if (md != null)
			md.update(buf.getBuffer(), 0, buf.getLength());
		return buf;
	}

	/**
	 * 返回处理结果
	 */
	@Override
	public ByteBuf finish(ByteBuf out) {
		if (md != null) {
			byte[] result = md.digest();
			out.copyFrom(result);
		}
		return out;
	}
}
