/*
 * Builds an ICaptcha by loading a named web-view class through reflection and calling its
 * (Context, ICaptchaView) constructor. create always takes the Android WebView path; the X5 class
 * is reached only through getX5WebViewCaptcha. Any failure in lookup or construction is printed
 * and returns null, so callers get null instead of an exception.
 */
package com.tortatix.captcha.core;

import android.content.Context;

import com.tortatix.captcha.core.webview.ICaptchaView;

import java.lang.reflect.Constructor;

public class CaptchaFactory {


    private static final String TBS_X5_WEBVIEW_CAPTCHA_CLASS_PATH = "com.tortatix.captcha.core.webview.X5WebViewCaptcha";
    private static final String ANDROID_WEBVIEW_CAPTCHA_CLASS_PATH = "com.tortatix.captcha.core.webview.AndroidWebViewCaptcha";

    public static <T extends ICaptcha> T create(Context context, ICaptchaView captchaView) {
        return getDefaultWebViewCaptcha(context,captchaView);

    }

    public static <T extends ICaptcha> T getDefaultWebViewCaptcha(Context context, ICaptchaView captchaView) {
        T CaptchaImpl = null;
        try {
            Class<T> c = (Class<T>) Class.forName(ANDROID_WEBVIEW_CAPTCHA_CLASS_PATH);
            // getConstructor finds only a public constructor with exactly these two parameter
            // types.
            Constructor<T> constructor = c.getConstructor(Context.class, ICaptchaView.class);
            CaptchaImpl = constructor.newInstance(context, captchaView);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return CaptchaImpl;
    }

    public static <T extends ICaptcha> T getX5WebViewCaptcha(Context context, ICaptchaView captchaView) {
        T CaptchaImpl = null;
        try {
            Class<T> c = (Class<T>) Class.forName(TBS_X5_WEBVIEW_CAPTCHA_CLASS_PATH);
            Constructor<T> constructor = c.getConstructor(Context.class, ICaptchaView.class);
            CaptchaImpl = constructor.newInstance(context, captchaView);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return CaptchaImpl;
    }

}
