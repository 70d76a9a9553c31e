/*
 * Converts token strings to a stored text form and back, and masks strings kept in memory. encode
 * and decode share transform, which applies the same byte steps each way. Base64 carries the bytes
 * as text. A null input returns null from all three public methods.
 */
package com.tortatix.arc.securitytoken.core;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 令牌数据的编码
 * <p/>
 * encode: UTF-8字节逆序并逐字节异或后做Base64，decode为其逆过程；
 * mask: 每个字符与固定值异或，mask(mask(s)) == s，用于内存中保存。
 */
public final class StringCodec {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int BYTE_KEY = 0x5a;
    private static final char CHAR_KEY = 0x2a5;

    private StringCodec() {
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        // NO_WRAP keeps the output on one line; decode must pass the same flag.
        return Base64.encodeToString(transform(text.getBytes(UTF8)), Base64.NO_WRAP);
    }

    /**
     * @throws IllegalArgumentException 不是Base64时
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        // Undoes encode in the reverse order: Base64 first, then transform, then UTF-8.
        return new String(transform(Base64.decode(text, Base64.NO_WRAP)), UTF8);
    }

    public static String mask(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Works per UTF-16 char, so the masked string has the same length as the input.
            chars[i] ^= CHAR_KEY;
        }
        return new String(chars);
    }

    /**
     * 逆序并异或，自身即为逆变换
     */
    private static byte[] transform(byte[] bytes) {
        int n = bytes.length;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            // Example: bytes {a, b, c} become {c^K, b^K, a^K} for the key K, and a second pass
            // restores {a, b, c}.
            out[i] = (byte) (bytes[n - 1 - i] ^ BYTE_KEY);
        }
        return out;
    }
}
