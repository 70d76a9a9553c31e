/*
 * Migrates stored token data once while it is still in the old format, and drops TokenManager's
 * cached key whenever the token is saved or cleared.
 */
package com.tortatix.arc.securitytoken.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 核心数据的初始化和令牌变化时的通知
 */
public final class CoreInitializer {
    private CoreInitializer() {
    }

    /**
     * 旧版本把时间存成long、其他值存成明文；只在仍是旧格式时迁移一次。不要在UI线程调用。
     */
    public static synchronized void initialize(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PrefKeys.prefsName(), 0);
        // getAll exposes the stored type without a typed getter that would throw
        // ClassCastException on mismatch; migration runs only while the value is a Long.
        if (preferences.getAll().get(PrefKeys.timeKey()) instanceof Long) {
            TokenStorage.migrate(context);
        }
    }

    /**
     * 新令牌保存后，旧令牌派生出的密钥作废
     */
    public static void onTokenSaved(Context context) {
        TokenManager.getInstance(context).clearKey();
    }

    public static void onTokenCleared(Context context) {
        TokenManager.getInstance(context).clearKey();
    }
}
