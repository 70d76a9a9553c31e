/*
 * Shared string keys, numeric limits, lock types and result codes used across the app.
 */
package com.tortatix.arc.securitytoken.constants;

public class Constants {

    public static final String KEY_OPERATION_TYPE = "key_operation_type";
    public static final String KEY_ACCOUNT = "key_account";
    public static final String KEY_ACCOUNT_LIST = "key_account_list";
    public static final String KEY_NEED_REFRESH = "need_refresh";
    public static final String KEY_QR_CODE_CONTENT = "key_qr_code_content";
    public static final String KEY_VERIFY_TIP = "key_verify_tip";
    public static final String KEY_IS_HAS_BIND_ACCOUNT = "key_is_has_bind_account";

    public static final int    MAX_RETRY_COUNT = 4;
    public static final int OPERATION_TYPE_CREATE = 1;
    public static final int OPERATION_TYPE_VERIFY = 2;

    public static final int MAX_LOCK_ATTEMPTS = 6;

    public static final int MAX_ACCOUNT_COUNT = 20;

    /**
     * 60 × 60 × 24 × 7 = 604,800 seconds; the L suffix makes the product a long.
     */
    public static final long ONE_WEEK_SECONDS = 60L * 60 * 24 * 7;

    /**
     * Lock types 0, 1 and 2 are distinct, so one stored int identifies one mode.
     */
    public static final int LOCK_TYPE_NONE = 0;
    public static final int LOCK_TYPE_GESTURE = 1;
    public static final int LOCK_TYPE_PASSWORD = 2;

    /**
     * 300,000 ms; the twenty-minute value below is 1,200,000 ms, both within int range.
     */
    public static final int FIVE_MINUTES_MILLIS = 5 * 60 * 1000;

    public static final int TWENTY_MINUTES_MILLIS = 20 * 60 * 1000;

    public static final String KEY_VERIFY_GESTURE_TODO = "verify_gesture_todo_what";

    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAIL = 2;
}
