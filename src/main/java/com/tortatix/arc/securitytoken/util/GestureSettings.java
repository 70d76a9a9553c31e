/*
 * Stores gesture-lock settings in one private SharedPreferences file and a product id to product
 * name cache in a second one. The gesture getters and setters each read or write a single key, and
 * the setters commit synchronously while ignoring the result. resetGestureSettings writes every
 * gesture key back to its cleared value and sets the retry count to Constants.MAX_RETRY_COUNT. The
 * product cache trims ids to build its keys and rejects missing arguments with
 * IllegalArgumentException.
 */
package com.tortatix.arc.securitytoken.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tortatix.arc.securitytoken.constants.Constants;

/**
 * 保存手势密码的设置信息 
 */
public class GestureSettings {
    /**
     * Gesture keys are string literals repeated in each getter and setter, so renaming a key means
     * changing both.
     */
    private static final String PREF_GESTURE = "gesture_setting_info";
    private static final String PREF_PRODUCT_CACHE = "product_id_name_cache";

    public static void setGestureLockStartup(Context context,
            boolean startupGestureLock) {
        SharedPreferences sp = context.getSharedPreferences(PREF_GESTURE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("is_gesture_lock_startup", startupGestureLock);
        ed.commit();
    }

    public static boolean isGestureLockStartup(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_GESTURE,
                Context.MODE_PRIVATE);
        return sp.getBoolean("is_gesture_lock_startup", false);
    }

    public static void setGestureKey(Context context, String gestureKey) {
        SharedPreferences sp = context.getSharedPreferences(PREF_GESTURE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("gesture_key", gestureKey);
        ed.commit();
    }

    public static String getGestureKey(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_GESTURE,
                Context.MODE_PRIVATE);
        // An empty string means no gesture is saved; reset stores this same empty value.
        return sp.getString("gesture_key", "");
    }

    /**
     * Lock and error times are kept as strings in whatever format the caller passes, and both read
     * as empty when unset.
     */
    public static void setGestureLockTime(Context context, String lockTime) {
        SharedPreferences sp = context.getSharedPreferences(PREF_GESTURE,
                Context.MODE_PRIVATE);
        sp.edit().putString("gesture_lock_time", lockTime).commit();
    }

    public static String getGestureLockTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_GESTURE,
                Context.MODE_PRIVATE);
        return sp.getString("gesture_lock_time", "");
    }

    public static void setGestureErrorTime(Context context, String errorTime) {
        SharedPreferences sp = context.getSharedPreferences(PREF_GESTURE,
                Context.MODE_PRIVATE);
        sp.edit().putString("gesture_error_time", errorTime).commit();
    }

    public static String getGestureErrorTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_GESTURE,
                Context.MODE_PRIVATE);
        return sp.getString("gesture_error_time", "");
    }

    public static void setGestureTryTimes(Context context, int times) {
        SharedPreferences sp = context.getSharedPreferences(PREF_GESTURE,
                Context.MODE_PRIVATE);
        sp.edit().putInt("gesture_try_times", times).commit();
    }

    public static int getGestureTryTimes(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_GESTURE,
                Context.MODE_PRIVATE);
        // Returns -1 when the key was never written, which is a different value from the one reset
        // stores.
        return sp.getInt("gesture_try_times", -1);
    }

    /**
     * 重置所有与手势解锁相关的设置信息
     * 
     * @param context
     */
    public static void resetGestureSettings(Context context) {
        // Each setter commits on its own, so the five keys are written one after another rather
        // than in one edit.
        setGestureLockStartup(context, false);
        setGestureKey(context, "");
        setGestureLockTime(context, "");
        setGestureErrorTime(context, "");
        setGestureTryTimes(context, Constants.MAX_RETRY_COUNT);
    }

    public static String getCachedProductName(Context context, String productId) {
        if (context == null || StringUtils.isBlank(productId)) {
            throw new IllegalArgumentException("error param!");
        }
        SharedPreferences sp = context.getSharedPreferences(PREF_PRODUCT_CACHE,
                Context.MODE_PRIVATE);
        // Returns null when this product id has not been cached.
        return sp.getString(productCacheKey(productId), null);
    }

    /**
     * The id is trimmed, so " 42 " and "42" both map to "productId:42" and share one cache entry.
     */
    private static String productCacheKey(String productId) {
        return "productId:" + productId.trim();
    }

    /**
     * 将product id 和 product name缓存
     * 
     * @param context
     * @param productId
     * @param productName
     */
    public static void cacheProductName(Context context, String productId,
            String productName) {

        // A blank name is refused as well, so a cached name is never empty; a later call with the
        // same id overwrites the stored name.
        if (context == null || StringUtils.isBlank(productId) || StringUtils.isBlank(productName)) {
            throw new IllegalArgumentException("error param!");
        }

        context.getSharedPreferences(PREF_PRODUCT_CACHE, Context.MODE_PRIVATE)
                .edit().putString(productCacheKey(productId), productName)
                .commit();
    }

}
