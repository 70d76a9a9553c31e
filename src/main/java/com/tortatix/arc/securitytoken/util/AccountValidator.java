/*
 * Validates and formats phone numbers stored as a country code, a hyphen and the digits.
 * formatPhoneNumber builds that form after normalizeCountryCode strips one leading "+" or "00".
 * getPrefix and getNumber split the stored value again at its first hyphen. isValidPhoneNumber
 * then sends numbers with no prefix or an 86 prefix to the mainland pattern, and all others to
 * isValidForeignNumber. Every method is static and keeps no state.
 */
package com.tortatix.arc.securitytoken.util;

import java.util.regex.Pattern;

/**
 * 手机号/国家码校验与格式化
 * <p/>
 * 存储的手机号由formatPhoneNumber生成："国家码-号码"，如 "86-13800000000"、"852-91234567"；
 * 不带"-"的号码视为无国家码。getPrefix/getNumber按第一个"-"拆分。
 */
public class AccountValidator {
    /**
     * 中国大陆国家码
     */
    private static final String HOME_COUNTRY_CODE = "86";
    private static final String SEPARATOR = "-";

    private static final Pattern HOME_NUMBER = Pattern.compile("^1\\d{10}$");
    /**
     * One to three digits with no leading zero: "852" passes, while "0852" and an empty code fail.
     */
    private static final Pattern COUNTRY_CODE = Pattern.compile("^[1-9]\\d{0,2}$");
    /**
     * Four to fourteen digits and nothing else, so spaces or dashes inside the number fail.
     */
    private static final Pattern NUMBER = Pattern.compile("^\\d{4,14}$");

    /**
     * null或只含空白都算空
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * 该国家码下的号码是否按大陆手机号规则(^1\d{10}$)校验，即国家码是否为86
     */
    public static boolean isHomeCountryCode(String countryCode) {
        // A "+86" or "0086" input also counts, because the code is normalized before the
        // comparison.
        return HOME_COUNTRY_CODE.equals(normalizeCountryCode(countryCode));
    }

    /**
     * 非大陆号码：国家码受支持，号码为4~14位数字，且国家码加号码不超过15位
     */
    public static boolean isValidForeignNumber(String countryCode, String phone) {
        if (!isSupportedCountryCode(countryCode) || isEmpty(phone)) {
            return false;
        }
        String cc = normalizeCountryCode(countryCode);
        String number = phone.trim();
        // The 15-digit limit counts both parts: "852" with an eight-digit number gives 11 and
        // passes, while a three-digit code with thirteen digits gives 16 and fails.
        return NUMBER.matcher(number).matches() && cc.length() + number.length() <= 15;
    }

    /**
     * 国家码为1~3位数字(可带前导"+")，不以0开头
     */
    public static boolean isSupportedCountryCode(String countryCode) {
        String cc = normalizeCountryCode(countryCode);
        // normalizeCountryCode passes null through, so this check is what makes a null code
        // unsupported.
        return cc != null && COUNTRY_CODE.matcher(cc).matches();
    }

    /**
     * 生成存储用的手机号："国家码-号码"；国家码为空时只返回号码
     */
    public static String formatPhoneNumber(String countryCode, String phone) {
        String number = phone == null ? "" : phone.trim();
        String cc = normalizeCountryCode(countryCode);
        // A null, empty or blank code yields the bare number, which getPrefix later reads as
        // having no prefix.
        if (isEmpty(cc)) {
            return number;
        }
        // For example "+852" and " 91234567 " give "852-91234567".
        return cc + SEPARATOR + number;
    }

    /**
     * 是否带本国(大陆)前缀：前缀为86或没有前缀时返回true，这样的号码显示时不带国家码
     */
    public static boolean isHomeNumber(String phone) {
        String prefix = getPrefix(phone);
        return isEmpty(prefix) || HOME_COUNTRY_CODE.equals(prefix);
    }

    /**
     * @return "-"后面的号码部分；没有"-"时返回整个号码
     */
    public static String getNumber(String phone) {
        if (phone == null) {
            return null;
        }
        int index = phone.indexOf(SEPARATOR);
        // Only the first hyphen splits, so "1-268-4641234" gives "268-4641234".
        return index < 0 ? phone.trim() : phone.substring(index + 1).trim();
    }

    /**
     * @return "-"前面的国家码；没有"-"时返回""
     */
    public static String getPrefix(String phone) {
        if (phone == null) {
            return "";
        }
        int index = phone.indexOf(SEPARATOR);
        // The stored prefix is normalized like an input code, so "+86-..." or "0086-..." still
        // counts as 86 in isHomeNumber.
        return index < 0 ? "" : normalizeCountryCode(phone.substring(0, index));
    }

    /**
     * 去掉国家码，只留号码部分(发送验证码的mobile参数、显示用)
     */
    public static String stripCountryCode(String phone) {
        return getNumber(phone);
    }

    /**
     * 号码的国家码部分(发送验证码的countrycode参数)，没有时为""
     */
    public static String getCountryCode(String phone) {
        return getPrefix(phone);
    }

    /**
     * 存储的手机号是否有效：大陆(86或无前缀)号码须匹配^1\d{10}$，其他按isValidForeignNumber
     */
    public static boolean isValidPhoneNumber(String phone) {
        if (isEmpty(phone)) {
            return false;
        }
        String number = getNumber(phone);
        // A number without a prefix is judged as a mainland number, so "13800000000" is valid
        // while a bare "91234567" is not.
        if (isHomeNumber(phone)) {
            return HOME_NUMBER.matcher(number).matches();
        }
        return isValidForeignNumber(getPrefix(phone), number);
    }

    /**
     * Trims the code, then removes one leading "+" or, failing that, one leading "00"; null stays
     * null. "+852" and "00852" both become "852".
     */
    private static String normalizeCountryCode(String countryCode) {
        if (countryCode == null) {
            return null;
        }
        String cc = countryCode.trim();
        if (cc.startsWith("+")) {
            cc = cc.substring(1);
        } else if (cc.startsWith("00")) {
            cc = cc.substring(2);
        }
        return cc;
    }
}
