/*
 * Public entry point that forwards every ICaptchaManager call to a CaptchaManagerImpl created in
 * the constructor.
 */
package com.tortatix.captcha;

import android.app.Activity;

import com.tortatix.captcha.core.CaptchaManagerImpl;
import com.tortatix.captcha.core.ICaptchaManager;
import com.tortatix.captcha.core.webview.ICaptchaView;

public class CaptchaManager implements ICaptchaManager {

    public static final String TAG = "CaptchaManager";

    private ICaptchaManager mProxy;
    private boolean mInit = false;

    public CaptchaManager(){
        if (mProxy == null){
            mProxy = new CaptchaManagerImpl();
        }

    }

    @Override
    public void initParams(Activity activity, CaptchaConfig mCaptchaConfig, ICaptchaActionCallback iCaptchaActionCallback){
        mProxy.initParams(activity,mCaptchaConfig,iCaptchaActionCallback);
        mInit = true;
    }

    @Override
    public void startValidate(String junyiData) {
        mProxy.startValidate(junyiData);
    }

    @Override
    public void close() {
        mProxy.close();
    }

    /**
     * After release the delegate is null, so any later call on this instance throws
     * NullPointerException; a fresh CaptchaManager is needed for the next session.
     */
    @Override
    public void release() {
        mProxy.release();
        mProxy = null;
        mInit = false;
    }

    @Override
    public void setCaptcha(ICaptchaView captchaView) {
        mProxy.setCaptcha(captchaView);
    }
}
