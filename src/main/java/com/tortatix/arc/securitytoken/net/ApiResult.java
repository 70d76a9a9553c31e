/*
 * Generic reply envelope, filled by Gson from code, msg and data, or built locally with only a
 * code and message for client-side failures.
 */
package com.tortatix.arc.securitytoken.net;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 服务器返回结果：{"code":int,"msg":string,"data":T}。code >= 0 表示成功，小于 0 表示失败。
 */
public class ApiResult<T> {
    /** 没有网络，请求未发出 */
    static final int CODE_NO_NETWORK = -111;
    /** 网络传输出错 */
    static final int CODE_TRANSPORT_ERROR = -112;

    @Expose
    @SerializedName("code")
    private int code;

    @Expose
    @SerializedName("msg")
    private String message;

    @Expose
    @SerializedName("data")
    private T data;

    /**
     * No-argument constructor used by Gson.
     */
    public ApiResult() {
    }

    /**
     * For locally built results; data stays null.
     */
    public ApiResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * 失败是否出在客户端自身（没有网络或网络传输出错），而不是服务器的答复
     */
    public boolean isNetworkError() {
        // Only -111 and -112 count. The -100 that ApiRequest uses for parse failures and timeouts
        // is not a network error here.
        return code == CODE_NO_NETWORK || code == CODE_TRANSPORT_ERROR;
    }

    @Override
    public String toString() {
        return "ApiResult{code=" + code + ", message='" + message + "', data=" + data + '}';
    }
}
