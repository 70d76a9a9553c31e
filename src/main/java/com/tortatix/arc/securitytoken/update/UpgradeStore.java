/*
 * Persists one Upgrade record in private SharedPreferences and reads it back; save writes every
 * field, and load rebuilds the object from the same keys.
 */
package com.tortatix.arc.securitytoken.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 升级信息的存取，存在"upgrade"文件中，键名为Upgrade的KEY_*
 */
public class UpgradeStore {

    public static boolean save(Context context, Upgrade upgrade) {
        // Mode 0 is MODE_PRIVATE, so the file is private to this app.
        SharedPreferences preferences = context.getSharedPreferences(Upgrade.KEY_UPGRADE, 0);
        // All fields go in one edit; commit writes synchronously and returns whether it succeeded.
        return preferences.edit()
                .putInt(Upgrade.KEY_MIN_VERSION_CODE, upgrade.getMinVersionCode())
                .putInt(Upgrade.KEY_NEW_VERSION_CODE, upgrade.getNewVersionCode())
                .putString(Upgrade.KEY_NEW_VERSION_NAME, upgrade.getNewVersionName())
                .putString(Upgrade.KEY_APK_URL, upgrade.getApkUrl())
                .putString(Upgrade.KEY_DESCRIPTION, upgrade.getDescription())
                .putString(Upgrade.KEY_BAD_VERSION, upgrade.getBadVersion())
                .putLong(Upgrade.KEY_TIME, upgrade.getTime())
                .putString(Upgrade.KEY_MD5, upgrade.getMd5())
                .commit();
    }

    /**
     * @return 没有保存过时为null；空的字符串读作""
     */
    public static Upgrade load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Upgrade.KEY_UPGRADE, 0);
        // The new version code marks a saved record; without it nothing is rebuilt, even if other
        // keys exist.
        if (!preferences.contains(Upgrade.KEY_NEW_VERSION_CODE)) {
            return null;
        }
        Upgrade upgrade = new Upgrade();
        // Keys absent from the file read as 0 for numbers and as the empty string for text.
        upgrade.setMinVersionCode(preferences.getInt(Upgrade.KEY_MIN_VERSION_CODE, 0));
        upgrade.setNewVersionCode(preferences.getInt(Upgrade.KEY_NEW_VERSION_CODE, 0));
        upgrade.setNewVersionName(preferences.getString(Upgrade.KEY_NEW_VERSION_NAME, ""));
        upgrade.setApkUrl(preferences.getString(Upgrade.KEY_APK_URL, ""));
        upgrade.setDescription(preferences.getString(Upgrade.KEY_DESCRIPTION, ""));
        upgrade.setBadVersion(preferences.getString(Upgrade.KEY_BAD_VERSION, ""));
        upgrade.setTime(preferences.getLong(Upgrade.KEY_TIME, 0));
        upgrade.setMd5(preferences.getString(Upgrade.KEY_MD5, ""));
        return upgrade;
    }
}
