/*
 * Static persistence of the token record in the SharedPreferences file named by PrefKeys, plus a
 * process-wide TokenInfo cache of it. Text fields are written through StringCodec.encode and read
 * back through TokenInfo.load, while the time offset and last sync time are plain longs. Readers
 * call init first, so the cache fills lazily once a token exists. save and clear update the cache
 * and notify CoreInitializer before writing. The current time used for codes is the system clock
 * minus the stored offset.
 */
package com.tortatix.arc.securitytoken.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.tortatix.arc.securitytoken.bean.SNInfo;
import com.tortatix.arc.securitytoken.core.crypto.HmacMd5;

/**
 * SharedPreference中令牌存储相关的逻辑
 *
 */
public class TokenStorage {
    /**
     * Null means no token has been loaded or one was cleared.
     */
    private static volatile TokenInfo cachedInfo;

    public static void init(Context context) {
        // Loads at most once while a token exists. When none is stored the cache stays null and
        // every reader retries.
        if (cachedInfo == null && hasToken(context)) {
            cachedInfo = TokenInfo.load(context);
        }
    }

    public static boolean save(Context context, SNInfo snInfo) {
        if (context == null || snInfo == null) {
            throw new IllegalArgumentException("context or snInfo can't be null!");
        }
        // The cache is replaced and CoreInitializer notified before the write; the returned value
        // is only commit's result.
        cachedInfo = TokenInfo.fromSnInfo(snInfo);
        CoreInitializer.onTokenSaved(context);

        SharedPreferences preferences = context.getSharedPreferences(PrefKeys.prefsName(), 0);
        // The SNInfo elapsed time is stored as the offset that getElapsedTime later subtracts from
        // the system clock.
        return preferences.edit()
                .putString(PrefKeys.snKey(), StringCodec.encode(snInfo.getSn()))
                .putString(PrefKeys.passKey(), StringCodec.encode(snInfo.getPass()))
                .putString(PrefKeys.randKey(), StringCodec.encode(snInfo.getRand()))
                .putString(PrefKeys.timeKey(), StringCodec.encode(snInfo.getTime() + ""))
                .putLong(PrefKeys.timeOffsetKey(), snInfo.getElapsedTime())
                .commit();
    }

    public static boolean clear(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can't be null!");
        }

        // Dropping TokenManager's key makes its next code generation rebuild the key, which yields
        // null once the data is gone.
        TokenManager.getInstance(context).clearKey();
        CoreInitializer.onTokenCleared(context);
        cachedInfo = null;

        SharedPreferences preferences = context.getSharedPreferences(PrefKeys.prefsName(), 0);
        return preferences.edit()
                .remove(PrefKeys.snKey())
                .remove(PrefKeys.passKey())
                .remove(PrefKeys.randKey())
                .remove(PrefKeys.timeKey())
                .remove(PrefKeys.timeOffsetKey())
                .remove(PrefKeys.lastSyncTimeKey())
                .commit();
    }

    /**
     * The key is an HMAC-MD5 keyed with the decoded secret key over the decoded device key. It is
     * null when no token is cached or when any step throws, after the stack trace is printed.
     */
    public static ByteBuf buildKeyBuffer(Context context) {
        init(context);

        if (cachedInfo == null || cachedInfo.getSerialNumber() == null) {
            return null;
        }
        try {
            ByteBuf secretKeyBuf = new ByteBuf(ByteBufFactory.decode(cachedInfo.getSecretKey()));
            ByteBuf deviceKeyBuf = new ByteBuf(ByteBufFactory.decode(cachedInfo.getDeviceKey()));
            ByteBuf outputDigest = new ByteBuf();
            HmacMd5 hmac = new HmacMd5();
            hmac.init(secretKeyBuf);
            hmac.process(deviceKeyBuf);
            hmac.finish(outputDigest);
            return outputDigest;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return 最后一次时间同步成功的时间戳
     */
    public static long getLastSyncTime(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can't be null!");
        }
        SharedPreferences preferences = context.getSharedPreferences(PrefKeys.prefsName(), 0);
        // Returns 0 when no sync has ever been saved.
        return preferences.getLong(PrefKeys.lastSyncTimeKey(), 0);
    }

    /**
     * 通过SharedPreference中存储的时间偏移值，和系统时间计算当前的时间戳
     *
     * @param context
     * @return 计算后的时间戳
     */
    public static long getElapsedTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PrefKeys.prefsName(), 0);
        // For example, an offset of 1000 at a local clock of 1005000 gives 1004000. With no stored
        // offset the raw clock is returned.
        long offset = preferences.getLong(PrefKeys.timeOffsetKey(), 0);
        return System.currentTimeMillis() - offset;
    }

    /**
     * 从令牌缓存中获取令牌序列号
     *
     * @param context
     * @return 序列号
     */
    public static String getSerialNumber(Context context) {
        init(context);
        return cachedInfo == null ? null : cachedInfo.getSerialNumber();
    }

    /**
     * 从令牌缓存中获取令牌的过期时间
     *
     * @param context
     * @return 过期时间
     */
    public static long getExpireTime(Context context) {
        init(context);
        return cachedInfo == null ? 0 : cachedInfo.getExpireTime();
    }

    /**
     * 判断当前是否已经有令牌数据
     *
     * @param context
     * @return true-有令牌，false-没令牌
     */
    public static boolean hasToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PrefKeys.prefsName(), 0);
        // Only the serial number and pass entries are checked.
        return preferences.getString(PrefKeys.snKey(), null) != null
                && preferences.getString(PrefKeys.passKey(), null) != null;
    }

    /**
     * 数据迁移，将已经存进SharedPreference的数据重新编码
     *
     * @param context
     */
    protected static void migrate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can't be null!");
        }
        SharedPreferences preferences = context.getSharedPreferences(PrefKeys.prefsName(), 0);
        // Rewrites each stored value through StringCodec.encode. The time entry is read as a long
        // and written back as a string. apply writes asynchronously and returns nothing.
        preferences.edit()
                .putString(PrefKeys.snKey(), StringCodec.encode(preferences.getString(PrefKeys.snKey(), null)))
                .putString(PrefKeys.passKey(), StringCodec.encode(preferences.getString(PrefKeys.passKey(), null)))
                .putString(PrefKeys.randKey(), StringCodec.encode(preferences.getString(PrefKeys.randKey(), null)))
                .putString(PrefKeys.timeKey(), StringCodec.encode(preferences.getLong(PrefKeys.timeKey(), 0) + ""))
                .apply();
    }

    /**
     * 保存时间偏移值
     *
     * @param context
     * @param serverTime 用于校准的时间戳
     */
    public static boolean saveTimeOffset(Context context, long serverTime) {
        long localTime = System.currentTimeMillis();
        SharedPreferences preferences = context.getSharedPreferences(PrefKeys.prefsName(), 0);
        return preferences.edit()
                .putLong(PrefKeys.timeOffsetKey(), localTime - serverTime)
                .putLong(PrefKeys.lastSyncTimeKey(), localTime)
                .commit();
    }
}
