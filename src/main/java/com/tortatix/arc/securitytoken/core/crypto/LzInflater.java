/*
 * Incrementally decompresses an MSB-first bit-packed LZ stream into an 8192-byte window. Each
 * process call appends input to buf, decodes literals and (offset, length) back-references, and
 * appends the newly produced bytes to the caller's buffer, which it clears first. A token cut
 * short by the end of input rewinds, and the bytes it still needs are carried to the next call.
 * The window and outPos persist across calls.
 */
package com.tortatix.arc.securitytoken.core.crypto;

import com.tortatix.arc.securitytoken.core.ByteBuf;

/**
 * 
 * LZ算法
 *
 */
public class LzInflater extends Transform {
	private static final int BASE = 0x0000;
	private static final int WINDOW_SIZE = 0x2000;

	private byte[] window = new byte[WINDOW_SIZE];
	private ByteBuf buf = new ByteBuf();

	private int outPos;
	private int bitPos;
	private int bytePos;
	private int bitsRead, bitLimit;

	/**
	 * Start of the current token; consumeBits rewinds here when the token runs past bitLimit.
	 */
	private int savedBitPos;
	private int savedBytePos;

	public LzInflater() { }

	
	/**
	 * 消耗指定位数；超出可用数据时恢复到保存的位置并返回false
	 */
	private boolean consumeBits(int bits) {
		bitPos += bits;
		bitsRead += bits;
		if (bitsRead >= bitLimit) {
			bitPos = savedBitPos;
			bytePos = savedBytePos;
			return false;
		}
		return true;
	}
	
	/**
	 * 无符号32位
	 */
	private long peekBits() {
		// Folds whole bytes of bitPos into bytePos, then shifts left so the next unread bit is bit
		// 31. For example, bitPos 11 advances bytePos by 1 and shifts by 3.
		bytePos += (bitPos >>> 3);
		bitPos &= 7;
		return (buf.readUInt32(bytePos, true) << (bitPos)) & 0x00000000ffffffffL;
	}

	@Override
	public ByteBuf process(ByteBuf bytes) {
		int originalOutPos;
		int offset, len;
		long word;

		buf.insert(buf.getLength(), bytes);
		bitLimit = buf.getLength() * 8 - bitPos;
		// Three spare bytes let a 32-bit peek that starts at the last byte stay within capacity.
		buf.ensureCapacity(buf.getLength() + 3);
		bytePos = 0;
		bitsRead = 7;
		bytes.clear();

		originalOutPos = outPos;
		
		
		decode:
		while (bitLimit > bitsRead) {
			savedBitPos = bitPos;
			savedBytePos = bytePos;
			word = peekBits();
			
			// Prefix 0 marks an 8-bit literal with values 0..127.
			if (word < 0x80000000L) {
				if (!consumeBits(8)) {
					break;
				}
				window[outPos++] = (byte)(word >>> 24);
				continue;
			} 
			// Prefix 10 marks a 9-bit literal whose top bit is forced on, giving values 128..255.
			if (word < 0xc0000000L) {
				if (!consumeBits(9)) {
					break;
				}
				window[outPos++] = (byte)(((0x80L | (word >>> 23)) & 0xffL));
				continue;
			}
			// Prefix 1111 carries a 6-bit offset. Offset 0 is a marker that skips to a byte
			// boundary, flushes the pending output and wraps outPos when the window is full.
			if (word >= 0xf0000000L) {
				if (!consumeBits(10)) {
					break;
				}
				offset = (int)((word >>> 22) & 0x0000003fL);
				
				if (offset == BASE) {
					len = 8 - (bitPos & 7);
					if (len < 8 && !consumeBits(len)) {
						break;
					}
					
					if (outPos != originalOutPos) {
						bytes.insert(bytes.getLength(), window, originalOutPos, outPos - originalOutPos);
					}
					
					if (outPos == WINDOW_SIZE) {
						outPos = 0;
					}
					originalOutPos = outPos;
					continue;
				}
			} else if (word >= 0xe0000000L) {
				// Prefix 1110 carries 8 bits plus 64, giving offsets 64..319.
				if (!consumeBits(12)) {
					break;
				}
				offset = 64 + (int)((word >>> 20) & 0x000000ffL);
			} else if (word >= 0xc0000000L) {
				// Prefix 110 carries 13 bits plus 320.
				if (!consumeBits(16)) {
					break;
				}
				offset = 320 + (int)((word >>> 16) & 0x00001fffL);
			} else {
				offset = BASE;
			}
			
			word = peekBits();
			
			// The length uses n ones, a zero, then n+1 bits, and gives 2^(n+1) plus those bits. A
			// lone 0 gives 3. For example, 110101 gives n=2, so 8+5=13.
			do {
				if (word < 0x80000000L) {
					if (!consumeBits(1)) {
						break decode;
					}
					len = 3;
					break;
				}
				
				if (word < 0xc0000000L) {
					if (!consumeBits(4)) {
						break decode;
					}
					len = 4 + (int)((word >>> 28) & 0x00000003L);
					break;
				}
				
				if (word < 0xe0000000L) {
					if (!consumeBits(6)) {
						break decode;
					}
					len = 8 + (int)((word >>> 26) & 0x00000007L);
					break;
				}
				
				if (word < 0xf0000000L) {
					if (!consumeBits(8)) {
						break decode;
					}
					len = 16 + (int)((word >>> 24) & 0x0000000fL);
					break;
				}
				
				if (word < 0xf8000000L) {
					if (!consumeBits(10)) {
						break decode;
					}
					len = 32 + (int)((word >>> 22) & 0x0000001fL);
					break;
				}
				
				if (word < 0xfc000000L) {
					if (!consumeBits(12)) {
						break decode;
					}
					len = 64 + (int)((word >>> 20) & 0x0000003fL);
					break;
				}
				
				if (word < 0xfe000000L) {
					if (!consumeBits(14)) {
						break decode;
					}
					len = 128 + (int)((word >>> 18) & 0x0000007fL);
					break;
				}

				if (word < 0xff000000L) {
					if (!consumeBits(16)) {
						break decode;
					}
					len = 256 + (int)((word >>> 16) & 0x000000ffL);
					break;
				}
				
				if (word < 0xff800000L) {
					if (!consumeBits(18)) {
						break decode;
					}
					len = 512 + (int)((word >>> 14) & 0x000001ffL);
					break;
				}
				
				if (word < 0xffc00000L) {
					if (!consumeBits(20)) {
						break decode;
					}
					len = 1024 + (int)((word >>> 12) & 0x000003ffL);
					break;
				}
				
				if (word < 0xffe00000L) {
					if (!consumeBits(22)) {
						break decode;
					}
					len = 2048 + (int)((word >>> 10) & 0x000007ffL);
					break;
				}
				
				if (word < 0xfff00000L) {
					if (!consumeBits(24)) {
						break decode;
					}
					len = 4096 + (int)((word >>> 8) & 0x00000fffL);
					break;
				}
				
				/* 无效的长度编码：恢复到保存的位置 */
				bitPos = savedBitPos;
				bytePos = savedBytePos;
				break decode;
			} while(false);

			// A copy that would reach before the window start or past its end stops decoding for
			// this call.
			if (outPos < offset || outPos + len > WINDOW_SIZE) {
				break;
			}
			copyBytes(window, outPos, window, outPos - offset, len);
			outPos += len;
		}

		if (outPos != originalOutPos) {
			bytes.insert(bytes.getLength(), window, originalOutPos, outPos - originalOutPos);
		}
		// Drops consumed bytes, while bitPos keeps the offset into the first remaining byte.
		buf.removeRange(0, bytePos); 

		return bytes;
	}
	
	/**
	 * Copies forward one byte at a time, so overlapping copies repeat recent output. For example,
	 * offset 1 with len 4 repeats one byte four times.
	 */
	private void copyBytes(byte[] d, int dpos, byte[] s, int spos, int count) {
		while(count > 0) {
			d[dpos] = s[spos];
			--count;
			++dpos;
			++spos;
		}
	}
}
