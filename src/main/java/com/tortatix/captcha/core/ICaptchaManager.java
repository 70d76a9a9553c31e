/*
 * Contract for a captcha session: optional setCaptcha, then initParams, then startValidate as
 * needed; close dismisses a dialog, and release frees everything.
 */
package com.tortatix.captcha.core;

import android.app.Activity;

import com.tortatix.captcha.CaptchaConfig;
import com.tortatix.captcha.ICaptchaActionCallback;
import com.tortatix.captcha.core.webview.ICaptchaView;

public interface ICaptchaManager {

     void initParams(Activity activity, CaptchaConfig mCaptchaConfig,
                            ICaptchaActionCallback iCaptchaActionCallback);

   void startValidate(String junyiData);

    void close();

    void release();

    void setCaptcha(ICaptchaView captchaView);
}
