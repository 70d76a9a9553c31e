package com.tortatix.arc.securitytoken.core.marshal;

import com.tortatix.arc.securitytoken.core.ByteBuf;

/**
 * 一个带读写指针或偏移量的ByteBuf
 * 
 */
public class PacketBuffer extends ByteBuf {

	/**
	 * Only reads advance this; every put appends at the end of the buffer, whatever the position.
	 */
	private int position = 0;// 读写指针
	private int markPosition = 0;
	/**
	 * 0x4000 = 16384 bytes; compact drops nothing until at least this much has been read.
	 */
	private static final int SMALL_LIMIT = 0x4000;

	// //////////////////////////////////////////////////////////////////////////
	//
	// 构造方法
	//
	// //////////////////////////////////////////////////////////////////////////

	public PacketBuffer() {
		super();
	}

	public PacketBuffer(int initLength) {
		super(initLength);
	}

	public PacketBuffer(ByteBuf b) {
		super(b);
	}

	/**
	 * The new buffer's position is 0, so reading starts at the first byte.
	 */
	public static PacketBuffer wrap(ByteBuf b) {
		PacketBuffer pb = new PacketBuffer();
		pb.swap(b);
		return pb;
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// 公用方法
	//
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public Object clone() {
		PacketBuffer copy = new PacketBuffer(this);
		copy.position = this.position;
		// The copy's mark is set to the current position, not to this buffer's mark.
		copy.markPosition = this.position;
		return copy;
	}

	/**
	 * 判断是否读写到了末尾
	 * 
	 * @return 是否读写到了末尾
	 */
	public final boolean isAtEnd() {
		return position == getLength();
	}

	/**
	 * 移动读写指针(或偏移量)
	 * 
	 * @param offset
	 *            设置新的此流的位置
	 * @return 移动后的读写指针(或偏移量)
	 */
	public final int setPosition(int offset) {
		// Not checked against the length; a position past the end makes the next read throw
		// MarshalException.
		position = offset;
		return offset;
	}

	/**
	 * 获取读写指针(或偏移量)
	 * 
	 * @return ：读写指针(或偏移量)
	 */
	public final int getPosition() {
		return position;
	}

	/**
	 * 获取流末尾到当前读写指针的长度
	 * 
	 * @return ：流末尾到当前读写指针的长度
	 */
	public final int remaining() {
		return getLength() - position;
	}

	/***************************************************************************
	 * write
	 */
	/**
	 * 将byte写入到当前流中。
	 */
	public PacketBuffer putByte(byte i) {
		append(i);
		return this;
	}

	/**
	 * 将boolean写入到当前流中。注意一个布尔值将按单个字节写出
	 */
	public PacketBuffer putBool(boolean i) {
		append((byte) (i ? 1 : 0));
		return this;
	}

	/**
	 * 将short按单个16 位值写出
	 */
	public PacketBuffer putShort(short i) {
		// Big-endian, high byte first: 0x1234 is written as 0x12, 0x34.
		putByte((byte) (i >> 8));
		putByte((byte) (i));
		return this;
	}

	/**
	 * 将char按单个16 位值写出
	 */
	public PacketBuffer putChar(char i) {
		putByte((byte) (i >> 8));
		putByte((byte) (i));
		return this;
	}

	/**
	 * 将int按单个32 位值写出
	 */
	public PacketBuffer putInt(int i) {
		putByte((byte) (i >> 24));
		putByte((byte) (i >> 16));
		putByte((byte) (i >> 8));
		putByte((byte) (i));
		return this;
	}

	/**
	 * 将long按单个64 位值写出
	 */
	public PacketBuffer putLong(long i) {
		putByte((byte) (i >> 56));
		putByte((byte) (i >> 48));
		putByte((byte) (i >> 40));
		putByte((byte) (i >> 32));
		putByte((byte) (i >> 24));
		putByte((byte) (i >> 16));
		putByte((byte) (i >> 8));
		putByte((byte) (i));
		return this;
	}

	/**
	 * 将Float按原始位表示写出，此方法写出四个字节
	 */
	public PacketBuffer putFloat(float f) {
		int i = Float.floatToRawIntBits(f);
		return putInt(i);
	}

	/**
	 * 将Double按原始位表示写出，此方法写出八个字节
	 */
	public PacketBuffer putDouble(double f) {
		long i = Double.doubleToRawLongBits(f);
		return putLong(i);
	}

	/**
	 * 变长整型编码
	 */
	public PacketBuffer putVarint(int i) {
		// The top bits of the first byte give the length: 0 means 1 byte, 10 means 2, 110 means 4,
		// and 0xE0 means a marker byte plus 4 raw bytes. Examples: 5 is written as 0x05, and 100
		// as 0x80 0x64.
		if(i < 64) {
			// 0xxxxxxx
			return putByte((byte) i);
		} else if(i < 0x4000) {
			// 10xxxxxx + 1
			return putShort((short) (0x8000 | i));
		} else if(i < 0x20000000) {
			// 110xxxxx + 3
			return putInt(0xc0000000 | i);
		} else {
			// 11100000 + 4
			putByte((byte) 0xe0);
			return putInt(i);
		}
	}

	/**
	 * 有符号变长整型编码
	 */
	public PacketBuffer putSignedVarint(int i) {
		// Positive ranges are one bit narrower than in putVarint because the next flag bit marks
		// the sign. Examples: 100 is written as 0x80 0x64, -5 as 0x45, and -100 as 0xA0 0x64.
		if(i >= 0) {// +
			if(i < (1 << 6)) {
				// 0xxxxxxx
				return putByte((byte) i);
			} else if(i < (1 << 13)) {
				// 10xxxxxx + 1
				return putShort((short) (0x8000 | i));
			} else if(i < (1 << 28)) {
				// 110xxxxx + 3
				return putInt(0xc0000000 | i);
			} else {
				// 11100000 + 4
				putByte((byte) 0xe0);
				return putInt(i);
			}
		} else {// -
			i = -i;
			if(i > 0) {
				if(i < 0x40) {
					// 01xxxxxx
					return putByte((byte) (0x40 | i));
				} else if(i < 0x2000) {
					// 101xxxxx + 1
					return putShort((short) (0xa000 | i));
				} else if(i < 0x10000000) {
					// 1101xxxx + 3
					return putInt(0xd0000000 | i);
				} else {
					// 11110000 + 4
					putByte((byte) 0xf0);
					return putInt(i);
				}
			} else {
				// Integer.MIN_VALUE 取反后仍为负数，按原值写出
				// 11110000 + 4
				putByte((byte) 0xf0);
				return putInt(-i);
			}
		}
	}

	/**
	 * 使用<code>Codec</code>接口或抽象类将一个对象写入到流中
	 * 
	 * @param o
	 *            写入到流中的对象
	 * @return 写完此对象之后的流
	 */
	public PacketBuffer writeWith(Codec o) {
		return o.writeWith(this);
	}

	/**
	 * 将ByteBuf<code>b</code>写入到当前流中
	 * 
	 * @param b
	 *            写入到当前流中的ByteBuf
	 * @return 当前流
	 */
	public PacketBuffer putBuffer(ByteBuf b) {
		// The varint length prefix comes first; read it back with getBufferSlice, getBytes or
		// getBufferInto.
		putVarint(b.getLength());
		insert(getLength(), b);
		return this;
	}

	/**
	 * <code>putString(String str)</code>使用平台默认字符集，将字符串<code>srcStr</code>写入到流中
	 *
	 * @param srcStr
	 *            写入到流中的字符串
	 * @return 当前流
	 */
	public PacketBuffer putString(String srcStr) {
		return putStringWithCharset(srcStr, null);
	}

	/**
	 * 指定字符集<code>cs</code>并以此字符集将字符串<code>srcStr</code>写入到流中
	 *
	 * @param srcStr
	 *            写入到流中的字符串
	 * @param cs
	 *            转换到二进制流的字符集
	 * @return 当前流
	 */
	public PacketBuffer putStringWithCharset(String srcStr, String cs) {
		try {
			// With a null cs the platform default charset is used, so the reader must decode with
			// the same charset. An unknown charset name or a null string is rethrown as
			// RuntimeException.
			byte[] bytes = cs == null ? srcStr.getBytes() : srcStr.getBytes(cs);
			return putBytes(bytes);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 标记读写指针的位置
	 */
	public PacketBuffer markReadPosition() {
		// A failed multi-step read (a length prefix followed by too few bytes) leaves the position
		// advanced; resetPosition returns to this mark.
		markPosition = position;
		return this;
	}

	/**
	 * 重置读写指针的位置
	 */
	public PacketBuffer resetPosition() {
		position = markPosition;
		return this;
	}

	/**
	 * 释放已读数据所占空间
	 */
	public PacketBuffer compact() {
		// Below the limit this is a no-op; after removal the read bytes are gone, the position
		// is back at 0 and the mark moves back with the bytes (to 0 if it was among the removed).
		if(position >= SMALL_LIMIT) {
			this.removeRange(0, position);
			markPosition = Math.max(markPosition - position, 0);
			position = 0;
		}
		return this;
	}

	/***************************************************************************
	 * read
	 */

	/**
	 * 从当前流中读取8位值并返回一个byte
	 *
	 * @return 返回byte类型数据
	 * @throws MarshalException
	 *             异常
	 */
	public byte getByte() throws MarshalException {
		// The bounds check comes before any byte is consumed, so a short buffer throws without
		// moving the position.
		if(position + 1 > getLength()) {
			throw new MarshalException();
		}
		byte b = byteAt(position);
		position++;
		return b;
	}

	/**
	 * 从当前流中读取一个字节并返回一个 Boolean 值。如果字节等于 1，则返回值为 true；否则返回值为 false。
	 *
	 * @return 獲取bool
	 * @throws MarshalException
	 *             异常
	 */
	public boolean getBool() throws MarshalException {
		int i = getByte();
		// Only the value 1 is true; 2 or 0xFF read as false.
		return i == 1;
	}

	/**
	 * 从当前流中读取16 位值并返回一个short
	 *
	 * @return 获取short
	 * @throws MarshalException
	 *             异常
	 */
	public short getShort() throws MarshalException {
		if(position + 2 > getLength()) {
			throw new MarshalException();
		}
		// The high byte's sign extension is dropped by the short cast, and the low byte is masked
		// so it cannot set the upper bits. Example: 0xFF 0x80 gives -128.
		int h = byteAt(position) << 8;
		position++;
		int l = byteAt(position);
		position++;
		short s = (short) (h | (l & 0xFF));
		return s;
	}

	/**
	 * 从当前流中读取16 位值并返回一个char
	 *
	 * @return 获取char
	 * @throws MarshalException
	 *             异常
	 */
	public char getChar() throws MarshalException {
		if(position + 2 > getLength()) {
			throw new MarshalException();
		}
		int h = byteAt(position) << 8;
		position++;
		int l = byteAt(position);
		position++;
		char c = (char) (h | (l & 0xFF));
		return c;
	}

	/**
	 * 从当前流中读取32 位值并返回一个int
	 *
	 * @return 获取int
	 * @throws MarshalException
	 *             异常
	 */
	public int getInt() throws MarshalException {
		if(position + 4 > getLength()) {
			throw new MarshalException();
		}
		int i1 = byteAt(position) & 0xFF;
		position++;
		int i2 = byteAt(position) & 0xFF;
		position++;
		int i3 = byteAt(position) & 0xFF;
		position++;
		int i4 = byteAt(position) & 0xFF;
		position++;
		return (i1 << 24) | (i2 << 16) | (i3 << 8) | (i4 << 0);
	}

	/**
	 * 从当前流中读取64 位值并返回一个long
	 *
	 * @return 获取long
	 * @throws MarshalException
	 *             异常
	 */
	public long getLong() throws MarshalException {
		if(position + 8 > getLength()) {
			throw new MarshalException();
		}
		// Each byte sign-extends here; the 0xFF masks in the return keep only its 8 bits.
		long l1 = byteAt(position);
		position++;
		long l2 = byteAt(position);
		position++;
		long l3 = byteAt(position);
		position++;
		long l4 = byteAt(position);
		position++;
		long l5 = byteAt(position);
		position++;
		long l6 = byteAt(position);
		position++;
		long l7 = byteAt(position);
		position++;
		long l8 = byteAt(position);
		position++;
		return ((l1 & 0xFF) << 56)//
				| ((l2 & 0xFF) << 48)//
				| ((l3 & 0xFF) << 40)//
				| ((l4 & 0xFF) << 32)//
				| ((l5 & 0xFF) << 24)//
				| ((l6 & 0xFF) << 16)//
				| ((l7 & 0xFF) << 8)//
				| ((l8 & 0xFF) << 0);
	}

	/**
	 * 从此流中读取 4 个字节并返回
	 *
	 * @return 获取float
	 * @throws MarshalException
	 *             异常
	 */
	public float getFloat() throws MarshalException {
		return Float.intBitsToFloat(getInt());
	}

	/**
	 * 从此流中读取 8 个字节并返回
	 *
	 * @return 获取Double
	 * @throws MarshalException
	 *             异常
	 */
	public double getDouble() throws MarshalException {
		return Double.longBitsToDouble(getLong());
	}

	/**
	 * 获取变长整型
	 *
	 * @return 获取Varint整型
	 * @throws MarshalException
	 *             异常
	 */
	public int getVarint() throws MarshalException {
		if(position == getLength()) {
			throw new MarshalException();
		}
		// Tests the top 3 bits. 0x80 and 0xA0 are both the 2-byte form, and any first byte below
		// 0x80 is the 1-byte form (0 to 127).
		int flag = byteAt(position) & 0xe0;
		if(flag == 0x80 ||//
		flag == 0xa0) {
			// Clears only the flag bit: 0x8064 & 0x7FFF = 100.
			return getShort() & 0x7fff;
		} else if(flag == 0xc0) {
			return getInt() & 0x3fffffff;
		} else if(flag == 0xe0) {
			getByte();
			return this.getInt();
		} else {
			return getByte();
		}
	}

	/**
	 * 获取有符号的变长整型
	 *
	 * @return 获取SignedVarint整型
	 * @throws MarshalException
	 *             异常
	 */
	public int getSignedVarint() throws MarshalException {
		if(position == getLength()) {
			throw new MarshalException();
		}
		// Tests the top 4 bits. 0x40 to 0x70, 0xA0/0xB0, 0xD0 and 0xF0 are the negative forms that
		// putSignedVarint writes.
		int flag = byteAt(position) & 0xf0;
		switch(flag) {
		case 0x00:// default
		case 0x10:// default
		case 0x20:// default
		case 0x30:// default
			return getByte();
		case 0x40:// byte
		case 0x50:// byte
		case 0x60:// byte
		case 0x70:// byte
			// Clears the sign flag: 0x45 becomes 5, giving -5.
			return -(getByte() & ~0x40);
		case 0x80:// short
		case 0x90:// short
			return getShort() & 0x7fff;
		case 0xa0:// short
		case 0xb0:// short
			// 0xA064 & 0x5FFF = 0x64, giving -100.
			return -(getShort() & 0x5fff);
		case 0xc0:// int
			return getInt() & 0x3fffffff;
		case 0xd0:// int
			return -(getInt() & 0x2fffffff);
		case 0xe0:// int
			getByte();
			return getInt();
		case 0xf0:// int
			getByte();
			// Integer.MIN_VALUE is written raw after 0xF0, and negating it gives MIN_VALUE back,
			// so it round-trips.
			return -getInt();
		// All sixteen 4-bit flags are listed above, so this branch is not reached.
		default:
			return getByte();
		}
	}

	/**
	 * 获取缓冲区切片
	 * 
	 * @return 缓冲区切片
	 * @throws MarshalException
	 *             异常
	 */
	public ByteBuf getBufferSlice() throws MarshalException {
		int l = getVarint();
		// The length is checked against the bytes left before anything is taken.
		if(l < 0 || l > getLength() - position) {
			throw new MarshalException();
		}
		ByteBuf b = new ByteBuf(this, position, l);
		position += l;
		return b;
	}

	/**
	 * 获取byte数组
	 * 
	 * @return 读取出的byte数组
	 * @throws MarshalException
	 *             异常
	 */
	public byte[] getBytes() throws MarshalException {
		int l = getVarint();
		if(l < 0 || l > getLength() - position) {
			throw new MarshalException();
		}
		byte[] b = new byte[l];
		System.arraycopy(getBuffer(), position, b, 0, l);
		position += l;
		return b;
	}

	/**
	 * 写入byte数组
	 * 
	 * @param bytes
	 *            写入的byte数组
	 */
	public PacketBuffer putBytes(byte[] bytes) {
		// Same layout as putBuffer: the varint length, then the raw bytes at the end.
		putVarint(bytes.length);
		insert(getLength(), bytes);
		return this;
	}

	/**
	 * 获取缓冲区到指定容器中
	 * 
	 * @param dest
	 *            指定容器
	 * @return 当前流
	 * @throws MarshalException
	 *             异常
	 */
	public PacketBuffer getBufferInto(ByteBuf dest) throws MarshalException {
		int i = getVarint();
		if(i < 0 || i > getLength() - position) {
			throw new MarshalException();
		}
		dest.copyFrom(this, position, i);
		position += i;
		return this;
	}

	/**
	 * <code>getString()</code>使用平台默认字符集，将流转换为字符串
	 * 
	 * @return 转换成String的字符串
	 * @throws MarshalException
	 *             异常
	 */
	public String getString() throws MarshalException {
		return getStringWithCharset(null);
	}

	/**
	 * 指定字符集<code>cs</code>并以此此字符集将流转换为字符串
	 * 
	 * @param cs
	 *            转换到二进制流的字符集
	 * @return 转换成String的字符串
	 * @throws MarshalException
	 *             异常
	 */
	public String getStringWithCharset(String cs) throws MarshalException {
		try {
			int l = getVarint();
			if(l < 0 || l > getLength() - position) {
				throw new MarshalException();
			}
			int p1 = position;
			// The position moves past the string before decoding, so a decoding failure still
			// leaves the string consumed.
			position = p1 + l;
			return cs == null ? new String(getBuffer(), p1, l) : new String(getBuffer(), p1, l, cs);
		} catch (Exception ex) {
			// Any failure, including an unknown charset name, surfaces as a MarshalException
			// without its cause.
			throw new MarshalException();
		}
	}

	/**
	 * 使用<code>Codec</code>接口或抽象类将一个对象从流中读取出来
	 *
	 * @param o
	 *            从流中读取的对象
	 * @return 读完此对象之后的流
	 * @throws MarshalException
	 *             异常
	 */
	public PacketBuffer readWith(Codec o) throws MarshalException {
		return o.readWith(this);
	}
}
