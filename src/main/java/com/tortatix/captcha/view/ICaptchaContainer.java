/*
 * Contract for a captcha host: it receives the captcha's callbacks, is set up with a config and
 * child, is shown with a ticket, and reports its own dismissal to a listener.
 */
package com.tortatix.captcha.view;

import android.app.Activity;

import com.tortatix.captcha.CaptchaConfig;
import com.tortatix.captcha.ICaptchaActionCallback;
import com.tortatix.captcha.core.ICaptcha;

public interface ICaptchaContainer extends ICaptchaActionCallback {

    interface ICaptchaContainerDismissListener{
        void onContainerDismiss();
    }
    void init(CaptchaConfig config);

    void addChild(ICaptcha iCaptcha);

    ICaptcha getChild();

    void setICaptchaActionCallback(ICaptchaActionCallback callback);

    void setDismissListener(ICaptchaContainerDismissListener callback);

    void doShow(Activity context, String ticket);

    void doDismiss();
}
