/*
 * Maps integer result codes to user-facing message strings, held in one process-wide instance that
 * is created on first use. init must run before getErrorMessage returns anything. It fills the
 * table once from ResManager.getString using the given Context, and later calls only replace the
 * context reference. release empties and drops the table, so the next init builds it again.
 */
package com.tortatix.captcha.core.manager;

import android.content.Context;
import android.util.SparseArray;

import com.tortatix.captcha.utils.LogUtil;

import java.lang.ref.SoftReference;

public class ErrorManager {

    /**
     * Soft reference, so this manager does not by itself keep the Context alive; the context is
     * read only while init builds the table.
     */
    SoftReference<Context> sContext;
    private SparseArray<String> mErrorMap;

    /**
     * 执行成功
     */
    public static final int SUCCESS = 0;

    /**
     * js方法在native端未定义
     */
    public static final int ERROR_FUNC_NOT_EXIST = -1;

    /**
     * 传递的参数有问题
     */
    public static final int ERROR_PARAMS_ERROR = -2;

    /**
     * 校验失败
     */
    public static final int ERROR_TICKET_INVALID = -3;

    /**
     * js解析出错
     */
    public static final int ERROR_JS_PARSE_EXCEPTION = -4;

    /**
     * 网络错误
     */
    public static final int NET_ERROR = 400;

    /**
     * 未知错误
     */
    public static final int UNKNOWN_ERROR = -100;

    /**
     * ticket过期
     */
    public static final int ERROR_TICKET_EXPIRED = 100;

    /**
     * 加载超时
     */
    public static final int NET_LOAD_TIMEOUT = 500;

    /**
     * The holder class loads on the first getInstance call, so the instance is created lazily, and
     * class initialization guarantees it is created exactly once.
     */
    private static class ErrorHolder {
        private static final ErrorManager INSTANCE = new ErrorManager();
    }

    private ErrorManager() {
    }

    public static ErrorManager getInstance() {
        return  ErrorHolder.INSTANCE;
    }

    public void init(Context context) {
        sContext = new SoftReference<Context>(context);
        // Only the first init after construction or release builds the table. SUCCESS and
        // ERROR_TICKET_INVALID get no entry.
        if (mErrorMap == null) {
            mErrorMap = new SparseArray<>();
            mErrorMap.put(ERROR_FUNC_NOT_EXIST, ResManager.getString(sContext.get(), ResManager.STRING_ERROR_FUNCTION_NOT_EXIST));
            mErrorMap.put(ERROR_PARAMS_ERROR, ResManager.getString(sContext.get(), ResManager.STRING_ERROR_PARAM));
            mErrorMap.put(NET_ERROR, ResManager.getString(sContext.get(), ResManager.STRING_NET_ERROR));
            mErrorMap.put(ERROR_TICKET_EXPIRED, ResManager.getString(sContext.get(), ResManager.STRING_TICKET_EXPIRED_REQUIRE_RETRY));
            mErrorMap.put(ERROR_JS_PARSE_EXCEPTION, ResManager.getString(sContext.get(), ResManager.STRING_JS_PARSE_EXCEPTION));
            mErrorMap.put(NET_LOAD_TIMEOUT, ResManager.getString(sContext.get(), ResManager.STRING_LOAD_TIMEOUT));
            mErrorMap.put(UNKNOWN_ERROR, ResManager.getString(sContext.get(), ResManager.STRING_ERROR_UNKNOWN_EXCEPTION));
        }
    }

    /**
     * Returns null before init, after release, and for any code without an entry, for example
     * SUCCESS or ERROR_TICKET_INVALID.
     */
    public String getErrorMessage(int  errCode) {
        if (mErrorMap == null) {
            return null;
        }
        try {
            return mErrorMap.get(errCode);
        } catch (NullPointerException e) {
            LogUtil.e(e.getMessage());
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
        return null;
    }

    public void release() {
        if (mErrorMap != null) {
            mErrorMap.clear();
            mErrorMap = null;
        }
        if (sContext != null) {
            sContext.clear();
        }
    }
}
