/*
 * Supplies the preference file name and key strings for token data, so every reader and writer
 * uses one spelling.
 */
package com.tortatix.arc.securitytoken.core;

/**
 * 令牌存储用到的SharedPreference文件名和键名
 */
final class PrefKeys {
    private PrefKeys() {
    }

    /**
     * CoreInitializer also reads these to detect the old format. Renaming any of them leaves
     * values saved under the old name unread.
     */
    static String prefsName() {
        return "token_store";
    }

    static String snKey() {
        return "token_sn";
    }

    static String passKey() {
        return "token_pass";
    }

    static String randKey() {
        return "token_rand";
    }

    static String timeKey() {
        return "token_time";
    }

    static String timeOffsetKey() {
        return "token_time_offset";
    }

    static String lastSyncTimeKey() {
        return "token_last_sync_time";
    }
}
