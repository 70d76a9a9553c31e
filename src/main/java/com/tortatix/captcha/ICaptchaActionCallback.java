/*
 * Callback through which the captcha reports initialization, load progress, the verification
 * result with app id and ticket, closing and refresh.
 */
package com.tortatix.captcha;

public interface ICaptchaActionCallback {

    /** 初始化成功 */
    void onInitSuccess();

    /** 验证码初始化失败 */
    void onInitFailed(int code, String message);

    /**
     * 加载进度
     */
    void onLoading(int progress);

    /**
     * 验证成功
     */
    void onSuccess(String appId, String capticket);

    /**
     * 验证失败
     */
    void onFailed(int code, String message);

    /**
     * 点关闭按钮操作
     */
    void onClose();

    /**
     * 刷新验证码
     */
    void onRefresh();
}
