/*
 * Fills the entire backing array of a buffer, not just its logical length, from one shared
 * SecureRandom. process behaves the same as fill.
 */
package com.tortatix.arc.securitytoken.core.crypto;

import com.tortatix.arc.securitytoken.core.ByteBuf;
import java.security.SecureRandom;
import java.util.Random;

/**
 * 
 * 随机类
 *
 */
public final class RandomFiller extends Transform {

	static private Random random = new SecureRandom();

	static {
		random.setSeed(System.currentTimeMillis());
	}

	public static ByteBuf fill(ByteBuf buf) {
		random.nextBytes(buf.getBuffer());
		return buf;
	}

	@Override
	public ByteBuf process(ByteBuf buf) {
		random.nextBytes(buf.getBuffer());
		return buf;
	}
}
