/*
 * Checks that all arguments are present.
 */
package com.tortatix.captcha.utils;

/**
 * 参数检查
 */
public class CheckUtil {

    private CheckUtil() {

    }

    /**
     * @return true only when every argument is non-null
     */
    public static boolean checkNotNull(Object... objects) {
        // A null array, as when a single null is passed as Object[], gives false; calling with no
        // arguments at all gives true.
        if (objects == null) {
            return false;
        }
        for (Object object : objects) {
            if (object == null) {
                return false;
            }
        }
        return true;
    }
}
