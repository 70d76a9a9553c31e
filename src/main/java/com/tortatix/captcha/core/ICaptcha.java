/*
 * Base for a captcha implementation, holding the context and the callback it reports to. The
 * manager sets the callback, calls init with the config and then loadCaptcha; obtainCaptchaView
 * gives the view for embedding, and release ends the instance.
 */
package com.tortatix.captcha.core;

import android.content.Context;
import android.view.View;

import com.tortatix.captcha.CaptchaConfig;
import com.tortatix.captcha.ICaptchaActionCallback;

public abstract class ICaptcha {

    protected Context mContext;
    protected ICaptchaActionCallback iCaptchaActionCallback;

    public ICaptcha(Context context) {
        this.mContext = context;
    }

    public void setCaptchaActionCallback(ICaptchaActionCallback iCaptchaActionCallback){
        this.iCaptchaActionCallback = iCaptchaActionCallback;
    }

    public abstract void init(CaptchaConfig captchaConfig);

    public abstract  void loadCaptcha(String junyiData);

    public abstract View obtainCaptchaView();

    public abstract  void release();

}
