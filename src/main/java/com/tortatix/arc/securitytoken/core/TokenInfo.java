/*
 * Holds the four token fields (serial number, secret key, device key, expiry), read either from
 * SharedPreferences or from an SNInfo. Each value is kept after passing through StringCodec.mask.
 * Each getter passes its field through StringCodec.mask again before returning it, and yields
 * null, or 0 for the expiry, when the field is absent. Instances come only from the two factory
 * methods.
 */
package com.tortatix.arc.securitytoken.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.tortatix.arc.securitytoken.bean.SNInfo;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.util.StringUtils;

public class TokenInfo {
    private final static Logger logger = Logger.getLogger(TokenInfo.class.getCanonicalName());

    private String serialNumber, secretKey, deviceKey, expireTime;

    /**
     * Returns an object with all fields null, not null itself, when no token is stored.
     */
    public static TokenInfo load(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can't be null!");
        }

        TokenInfo info = new TokenInfo();
        if (TokenStorage.hasToken(context)) {
            SharedPreferences preferences = context.getSharedPreferences(PrefKeys.prefsName(), 0);
            info.serialNumber = readValue(preferences, PrefKeys.snKey());
            info.secretKey = readValue(preferences, PrefKeys.passKey());
            info.deviceKey = readValue(preferences, PrefKeys.randKey());
            info.expireTime = readValue(preferences, PrefKeys.timeKey());
        }
        return info;
    }

    public static TokenInfo fromSnInfo(SNInfo snInfo) {
        TokenInfo info = new TokenInfo();
        info.serialNumber = StringCodec.mask(snInfo.getSn());
        info.secretKey = StringCodec.mask(snInfo.getPass());
        info.deviceKey = StringCodec.mask(snInfo.getRand());
        info.expireTime = StringCodec.mask(snInfo.getTime() + "");
        return info;
    }

    private TokenInfo() {
    }

    /**
     * A missing or blank value yields null. Otherwise it is decoded with StringCodec and then
     * masked.
     */
    private static String readValue(SharedPreferences preferences, String key) {
        String value = preferences.getString(key, null);
        if (!StringUtils.isBlank(value)) {
            return StringCodec.mask(StringCodec.decode(value));
        } else {
            return null;
        }
    }

    public String getSerialNumber() {
        return serialNumber == null ? null : StringCodec.mask(serialNumber);
    }

    public String getSecretKey() {
        return secretKey == null ? null : StringCodec.mask(secretKey);
    }

    public String getDeviceKey() {
        return deviceKey == null ? null : StringCodec.mask(deviceKey);
    }

    public long getExpireTime() {
        // Long.parseLong throws NumberFormatException if the unmasked text is not a number.
        return expireTime == null ? 0 : Long.parseLong(StringCodec.mask(expireTime));
    }
}
