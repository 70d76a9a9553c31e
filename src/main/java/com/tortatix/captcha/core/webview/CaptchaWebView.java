/*
 * A plain WebView that also implements ICaptchaView, so AndroidWebViewCaptcha accepts it. The
 * shorter constructors chain down with null attributes and style 0.
 */
package com.tortatix.captcha.core.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 用于实例化android.webkit.WebView
 */
public class CaptchaWebView extends WebView implements ICaptchaView {



    public CaptchaWebView(Context context) {
        this(context, null);
    }

    public CaptchaWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaptchaWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
