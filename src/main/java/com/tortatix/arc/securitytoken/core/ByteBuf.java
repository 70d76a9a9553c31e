/*
 * A growable byte buffer made of a backing array and a length that counts how many leading bytes
 * are valid. Arrays the class allocates itself are powers of two, at least 16 bytes long.
 * Constructors and copyFrom overwrite the content from index 0. append and insert grow the array
 * through ensureCapacity, which keeps the valid bytes when it reallocates. wrap, getBuffer and the
 * toByteBuffer views share the backing array instead of copying it. Ordering, equality and hashing
 * look only at the valid bytes.
 */
package com.tortatix.arc.securitytoken.core;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ByteBuf implements Cloneable, Comparable {
	@Override  
    public int compareTo(Object obj) {
		// The cast means any argument that is not a ByteBuf throws ClassCastException; the order
		// is that of compareContent.
		return compareContent((ByteBuf)obj);
	}
	
	/**
	 * Passing 128 to allocate gives an array of exactly 128 bytes.
	 */
	private static final int defaultCapacity = 128;
	/**
	 * This value is static, so setDefaultCharset changes it for every instance; setText and
	 * decode() read it.
	 */
	private static String defaultCharset = "ISO-8859-1";
	
	private byte[] buf = null;
	/**
	 * Bytes from length up to buf.length are spare capacity and may still hold stale data.
	 */
	private int length = 0;
	
	public ByteBuf() {
		ensureCapacity(defaultCapacity);
	}
	
	public ByteBuf(int capacity) {
		ensureCapacity(capacity);
	}
	
	/**
	 * Copies only rhs's valid bytes into an array owned by this instance.
	 */
	public ByteBuf(ByteBuf rhs) {
		copyFrom(rhs);
	}
	
	public ByteBuf(ByteBuf rhs, int offset, int count) {
		copyFrom(rhs, offset, count);
	}
	
	public ByteBuf(byte[] rhs) {
		copyFrom(rhs);
	}
	
	/**
	 * Adopts the caller's array as it is, so the capacity is rhs.length and need not be a power of
	 * two.
	 */
	private ByteBuf(byte[] rhs, int count) {
		buf = rhs;
		length = count;
	}
	
	public ByteBuf(byte[] arr, int offset, int count) {
		copyFrom(arr, offset, count);
	}
	
	/**
	 * count may be smaller than rhs.length. The buffer and the caller keep sharing one array until
	 * a growth reallocates it.
	 */
	public static ByteBuf wrap(byte[] rhs, int count) {
		return new ByteBuf(rhs, count);
	}
	
	public static ByteBuf wrap(byte[] rhs) {
		return wrap(rhs, rhs.length);
	}
	
	public static ByteBuf fromString(String str, String charset) {
		try {
			byte[] rhs = str.getBytes(charset);
			return wrap(rhs);
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset name comes back as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
	
	public static void setDefaultCharset(String charset) {
		defaultCharset = charset;
	}
	
	/**
	 * Doubles from 16 until the size fits. For example, size 100 goes 16, 32, 64, 128 and gives
	 * 128; size 0 or a negative size gives 16.
	 */
	private byte[] allocate(int size) {
		int capacity = 16;
		while (size > capacity) {
			capacity <<= 1;
		}
		return new byte[capacity];
	}
	
	/**
	 * Never shrinks. On growth only the first length bytes are carried over, so anything past
	 * length is dropped.
	 */
	public void ensureCapacity(int size) {
		if (buf == null) {
			buf = allocate(size);
		} else if (size > buf.length) {
			byte[] newBuf = allocate(size);
			System.arraycopy(buf, 0, newBuf, 0, length);
			buf = newBuf;			
		}
	}
	
	/**
	 * Replaces the content rather than appending: the bytes land at index 0 and length becomes
	 * count whatever it was before.
	 */
	public ByteBuf copyFrom(byte[] rhs, int offset, int count) {
		ensureCapacity(count);
		System.arraycopy(rhs, offset, buf, 0, count);
		length = count;
		return this;
	}
	
	public ByteBuf copyFrom(ByteBuf rhs, int offset, int count) {
		return copyFrom(rhs.buf, offset, count);
	}
	
	public ByteBuf copyFrom(byte[] rhs) {
		return copyFrom(rhs, 0, rhs.length);
	}
	
	/**
	 * Growing within the current capacity exposes whatever bytes were left there. Growing past it
	 * exposes zeros from the fresh array.
	 */
	public ByteBuf setLength(int count) {
		ensureCapacity(count);
		length = count;
		return this;
	}
	
	public ByteBuf copyFrom(ByteBuf rhs) {
		return copyFrom(rhs.buf, 0, rhs.length);
	}

	/**
	 * Exchanges arrays and lengths without copying any bytes.
	 */
	public ByteBuf swap(ByteBuf rhs) {
		int tmp = length;
		length = rhs.length;
		rhs.length = tmp;
		
		byte[] arr = rhs.buf;
		rhs.buf = buf;
		buf = arr;
		return this;
	}
	
	public int getLength() {
		return length;
	}
	
	public int getCapacity() {
		return buf.length;
	}
	
	/**
	 * Keeps the array, so the capacity is unchanged.
	 */
	public ByteBuf clear() {
		length = 0;
		return this;
	}
	
	public void setText(String str) throws Exception {
		// Replaces the array with the encoded bytes, so the capacity then equals the length.
		buf = str.getBytes(defaultCharset);
		length = buf.length;
	}
	
	public ByteBuf append(byte c) {
		ensureCapacity(length+1);
		buf[length++] = c;
		return this;
	}
	
	/**
	 * from is inclusive and to is exclusive. For example, with length 10, removeRange(2, 5) moves
	 * bytes 5..9 to 2..6 and leaves length 7.
	 */
	public ByteBuf removeRange(int from, int to) {
		System.arraycopy(buf, to, buf, from, length-to);
		length -= to-from;
		return this;
	}
	
	public ByteBuf insert(int pos, byte[] rhs, int offset, int count) {
		ensureCapacity(length+count);
		// The tail moves right first to open a gap, then the new bytes fill it. For example, with
		// length 5, insert at 2 with count 3 moves bytes 2..4 to 5..7, writes the new bytes at
		// 2..4 and makes length 8.
		System.arraycopy(buf, pos, buf, pos+count, length-pos);
		System.arraycopy(rhs, offset, buf, pos, count);
		length += count;
		return this;
	}
	
	public ByteBuf insert(int pos, ByteBuf rhs, int offset, int count) {
		return insert(pos, rhs.buf, offset, count);
	}

	public ByteBuf insert(int pos, byte[] rhs) {
		return insert(pos, rhs, 0, rhs.length);
	}
	
	public ByteBuf insert(int pos, ByteBuf rhs) {
		// Copies rhs's valid length, not its capacity.
		return insert(pos, rhs.buf, 0, rhs.getLength());
	}
	
	public Object clone() {
		// The copy gets its own array.
		return new ByteBuf(this);
	}
	
	public int compareContent(ByteBuf rhs) {
		// The shorter buffer sorts first whatever its bytes. Equal lengths then compare bytes as
		// signed values, so 0x80 (-128) sorts before 0x01.
		int diff = length - rhs.length;
		if (diff != 0)
			return diff;
		
		byte[] lhsBuf = buf;
		byte[] rhsBuf = rhs.buf;
		for (int i = 0; i < length; ++i) {
			int a = lhsBuf[i];
			int b = rhsBuf[i];
			diff = a - b;
			if (diff != 0)
				return diff;
		}
		return 0;
	}
	
	@Override
	public boolean equals(Object rhs) {
		if (this == rhs)
			return true;
		
		// Equality means same length and same bytes; the argument must be a ByteBuf because of the
		// cast.
		int result = compareContent((ByteBuf) rhs);
		if (result == 0)
			return true;
		else
			return false;
	}

	@Override
	public int hashCode() {		
		if (buf == null)
			return 0;

        // Uses the same formula as Arrays.hashCode, limited to the valid bytes, so equal contents
        // hash equally.
        int result = 1;
        for (int i = 0; i < length; ++i) {
        	byte b = buf[i];
            result = 31 * result + b;
        }            
        return result;
	}
	
	public byte[] toArray() {
        int len = length;
		// Returns exactly length bytes in a new array.
		byte[] newBuf = new byte[len];
		System.arraycopy(buf, 0, newBuf, 0, len);
		return newBuf;
	}

	public byte[] getBuffer() {
        // The array itself, which may be longer than length.
        return buf;
    }

	public byte byteAt(int pos) {
		return buf[pos];
	}
	
	public void setByte(int pos, byte ch) {
		buf[pos] = ch;
	}
	
	public ByteBuffer toByteBuffer(int offset, int count) {
		// The view shares the array, so writes through it change this buffer.
		return ByteBuffer.wrap(buf, offset, count);
	}
	
	public ByteBuffer toByteBuffer(int offset) {
		return ByteBuffer.wrap(buf, offset, length - offset);
	}
	
	public ByteBuffer toByteBuffer() {
		return ByteBuffer.wrap(buf, 0, length);
	}

	public String decode() throws Exception{
		// Unlike decode(String), an unsupported charset surfaces as a checked exception.
		return new String(buf, 0, length, defaultCharset);
	}

    public String decode(String charset) {
        try {
            return new String(buf, 0, length, charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void printHex() {
        for (int i = 0; i < getLength(); ++i) {
            byte b = buf[i];
            System.out.printf("%02x ", b);
        }
        System.out.printf("\n");
    }

    public long readUInt32(int offset, boolean bigEndian) {
        // Each byte is masked to 0..255 so its sign does not spread. For bytes 01 02 03 04,
        // big-endian gives 0x01020304 and little-endian gives 0x04030201.
        long a = buf[offset] & 0xFF;
        long b = buf[offset+1] & 0xFF;
        long c = buf[offset+2] & 0xFF;
        long d = buf[offset+3] & 0xFF;
        long result;
        if (bigEndian) {
            result = (a << 24) | (b << 16) | (c << 8) | (d << 0);
        } else {
            result = (a << 0) | (b << 8) | (c << 16) | (d << 24);
        }
        return result & 0xFFFFFFFFL;
    }
}
