/*
 * Turns a hex string into bytes, two characters per byte with the first as the high nibble; empty
 * input gives an empty array.
 */
package com.tortatix.arc.securitytoken.core;

/**
 * 把服务端下发的十六进制密钥(SNInfo的pass、rand)转成字节
 */
public final class ByteBufFactory {
    private ByteBufFactory() {
    }

    /**
     * @throws IllegalArgumentException 为null、长度为奇数或含非十六进制字符时
     */
    public static byte[] decode(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("bad hex key");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit accepts both cases and returns -1 for anything else, which the check
            // below rejects.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("bad hex key");
            }
            // Example: "a5" gives (10 << 4) | 5 = 165, stored as the signed byte -91.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
