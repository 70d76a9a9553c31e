/*
 * Backs the captcha with a platform WebView: either the one passed in, or a new CaptchaWebView.
 * The constructor forwards load progress to the base onProgress. It turns main-frame load errors
 * and HTTP errors into the NET_ERROR state and reports it. It also configures the settings:
 * JavaScript on, and zoom, file access, DOM storage and extra windows off. The overridden loadUrl,
 * addJavascriptInterface, stopLoading and nativeCallJs all operate on that one view. Each becomes
 * a no-op once release has set it to null.
 */
package com.tortatix.captcha.core.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortatix.captcha.core.CaptchaState;
import com.tortatix.captcha.utils.LogUtil;

@SuppressLint("SetJavaScriptEnabled")
public class AndroidWebViewCaptcha extends WebViewCaptcha<CaptchaWebView> {

    private WebView mWebView;

    /**
     * view must be a WebView or null. Any other ICaptchaView throws ExceptionInInitializerError
     * before any client or setting is applied.
     */
    public AndroidWebViewCaptcha(Context context, ICaptchaView view) {
        super(context, view);
        if (view instanceof WebView) {
            mWebView = (WebView) view;
            LogUtil.p(" init AndroidWebViewCaptcha with ", mWebView);
        } else if (view == null) {
            // Created on the application context, whatever context was passed.
            mWebView = new CaptchaWebView(context.getApplicationContext());
            LogUtil.p(" init AndroidWebViewCaptcha and new ", mWebView);
        } else {
            LogUtil.e("AndroidWebViewCaptcha constructor 传入了非法的WebView类型");
            throw new ExceptionInInitializerError("非法的WebView类型");
        }

        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // AndroidWebViewCaptcha.super is needed here because a plain super inside this
                // anonymous class would refer to WebChromeClient. The page URL and progress are
                // handed to the base class.
                AndroidWebViewCaptcha.super.onProgress(view.getUrl(), newProgress);
            }
        });
        mWebView.setWebViewClient(new WebViewClient(){

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Runs only above API 21 and only for main-frame requests, so a failing
                // sub-resource leaves the state unchanged. The order is: set the state, report it,
                // stop loading, then replace the error page with about:blank.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && request.isForMainFrame()) {
                    LogUtil.e("onReceivedError：： ", request.getRequestHeaders(), error.toString());
                    LogUtil.p(request.getMethod(), request.getUrl(), request.getRequestHeaders());
                    // captchaState is assigned before reportErrorState, which takes no argument of
                    // its own.
                    captchaState = CaptchaState.NET_ERROR;
                    reportErrorState();
                    stopLoading();
                    loadUrl("about:blank");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                LogUtil.e("onReceivedSslError：： " + error.toString());
                // 证书校验失败时不继续加载
                handler.cancel();
            }
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // An HTTP error status on the main document, such as a 404 or 500 for the captcha
                // page, is handled the same way as a load error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.isForMainFrame()) {
                    LogUtil.p("onReceivedHttpError", errorResponse.getStatusCode(),
                            errorResponse.getReasonPhrase(), errorResponse.getResponseHeaders());
                    captchaState = CaptchaState.NET_ERROR;
                    reportErrorState();
                    stopLoading();
                    loadUrl("about:blank");
                }
            }
        });

        // A hardware layer is set only on API 23 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE ,null);
        }
        // Transparent, so any area the page leaves unpainted shows whatever lies behind the view.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Text zoom is fixed at 100 percent, so the system font-size setting does not rescale the
        // page.
        webSettings.setTextZoom(100);
        webSettings.setAllowFileAccess(false);
        webSettings.setSupportZoom(false);
        //隐藏原生的缩放控件
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSaveFormData(false);
        webSettings.setDomStorageEnabled(false);
        webSettings.setJavaScriptEnabled(true);

        // Above API 21, HTTP sub-resources may load inside an HTTPS page.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    @Override
    public View obtainCaptchaView() {
        return mWebView;
    }

    @Override
    protected void loadUrl(String url) {
        // mWebView is null after release, so calls made after release are ignored.
        if (mWebView == null) {
            return;
        }
        mWebView.loadUrl(url);
    }

    @Override
    protected void addJavascriptInterface(Object obj, String interfaceName) {
        if (mWebView == null) {
            return;
        }
        mWebView.addJavascriptInterface(obj, interfaceName);
    }

    @Override
    protected void stopLoading() {
        if (mWebView == null) {
            return;
        }
        mWebView.stopLoading();
    }

    @Override
    public void nativeCallJs(String js) {
        if (mWebView == null) {
            return;
        }
        LogUtil.p("nativeCallJs @", mWebView, "call nativeCallJs ：" + js);
        mWebView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                LogUtil.d("evaluateJavascript onReceiveValue ：" + s);
            }
        });
    }

    @Override
    public void release() {
        super.release();
        LogUtil.d("release@" + mWebView);
        if (null != mWebView) {
            mWebView.removeJavascriptInterface("sliderCaptcha");
            mWebView.clearHistory();
            mWebView.removeAllViewsInLayout();
            if (mWebView.getParent() != null && mWebView.getParent() instanceof ViewGroup) {
                LogUtil.d("release mWebView parent@" + mWebView.getParent());
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.destroy();
            // Clearing the field makes every override a no-op and lets a second release skip this
            // block.
            mWebView = null;
        }
    }
}
