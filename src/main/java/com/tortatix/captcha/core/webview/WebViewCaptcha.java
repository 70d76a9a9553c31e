/*
 * Drives a captcha page inside a web view and turns its progress, page callbacks and network
 * changes into calls on the action callback. init checks the config, installs the JavaScript
 * bridge, builds the load timer and registers a network observer; it must run before loadCaptcha,
 * which uses that timer. loadCaptcha stores the ticket, loads the page and enters LOADING, and
 * onProgress reaching 100 on the page URL moves to ORDINARY and reports init success. Timer
 * expiry, a lost network and an invalid ticket each set captchaState and go through
 * reportErrorState, and release tears the timer, observers and handler down. Subclasses supply the
 * actual view, page loading and JavaScript calls.
 */
package com.tortatix.captcha.core.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.tortatix.captcha.CaptchaConfig;
import com.tortatix.captcha.core.CaptchaState;
import com.tortatix.captcha.core.ICaptcha;
import com.tortatix.captcha.core.VerifyResult;
import com.tortatix.captcha.core.manager.ErrorManager;
import com.tortatix.captcha.utils.CheckUtil;
import com.tortatix.captcha.utils.LogUtil;
import com.tortatix.captcha.utils.NetworkUtil;

/**
 * Implementing the bridge interface lets the page's callbacks (init data request, invalid ticket,
 * verify result) arrive on this object through the handler that init installs.
 */
public abstract class WebViewCaptcha<T extends ICaptchaView> extends ICaptcha implements
        JavaScriptInterfaceHandler.IJsNativeInterface {
    /**
     * Used when the configured timeout, converted to milliseconds, is zero or negative.
     */
    public static final long LOAD_CAPTCHA_TIMEOUT_MILLISECONDS = 10 * 1000;
    public static final String DEFAULT_CAPTCHA_PAGE_URL =
            "https://static.captcha.example/captchas/html/index.html";
    public static final String BLANK_PAGE_URL = "about:blank";
    protected static final String JS_INTERFACE_NAME = "sliderCaptcha";
    /**
     * Set by loadCaptcha before the page loads, and handed to the page by onGetInitData.
     */
    protected String mCurTicket = "";
    protected CaptchaConfig mConfig;
    ICaptchaView mCaptchaWebView;
    /**
     * Replaced by a non-empty config URL in init. onProgress ignores any URL that differs from it
     * (case ignored), so the blank page loaded on timeout never counts as progress.
     */
    private String mCaptchaPageUrl = DEFAULT_CAPTCHA_PAGE_URL;
    private JavaScriptInterfaceHandler mJsBridgeHandler = null;
    /**
     * Shared by the network callback, the timer, the progress handler and the page callbacks.
     * reportErrorState derives the failure code from it, so each path sets it before reporting.
     */
    CaptchaState captchaState = CaptchaState.INIT;
    private CountDownTimer mLoadTimer = null;
    private long timeout = LOAD_CAPTCHA_TIMEOUT_MILLISECONDS;
    Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created only on API 21 and above; older devices use mNetReceiver instead.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    WebViewCaptcha.NetWorkReceiver mNetReceiver;

    public WebViewCaptcha(Context context, ICaptchaView captchaView) {
        super(context.getApplicationContext());
        this.mCaptchaWebView = captchaView;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    // A loss before any load has started (INIT) is ignored, and a loss already
                    // reported as NET_ERROR is not reported again.
                    if (captchaState == CaptchaState.INIT
                            || captchaState == CaptchaState.NET_ERROR) {
                        return;
                    }
                    captchaState = CaptchaState.NET_ERROR;
                    // The report is posted to the main looper so the failure callback runs there
                    // rather than on the thread delivering the network event.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            reportErrorState();
                        }
                    });
                }
            };
        }
    }

    @Override
    public void init(CaptchaConfig config) {
        mConfig = config;
        captchaState = CaptchaState.INIT;
        // A null config is let through here so the check below can report it.
        String url = mConfig == null ? null : mConfig.getUrl();
        if (!TextUtils.isEmpty(url)) {
            mCaptchaPageUrl = url;
        }

        // The callback hears ERROR_PARAMS_ERROR before the exception is thrown, so even a caller
        // that catches the exception still gets the init failure.
        if (mConfig == null || !CheckUtil.checkNotNull(mContext, mConfig.getAppId())) {
            if (iCaptchaActionCallback != null) {
                iCaptchaActionCallback.onInitFailed(ErrorManager.ERROR_PARAMS_ERROR,
                        ErrorManager.getInstance().getErrorMessage(ErrorManager.ERROR_PARAMS_ERROR));
            }
            throw new IllegalArgumentException("CaptchaSDK init failed." +
                    "Necessary config params can't be null." + "Please check again.");
        }

        mJsBridgeHandler = new JavaScriptInterfaceHandler(this);
        addJavascriptInterface(mJsBridgeHandler, JS_INTERFACE_NAME);
        LogUtil.p("addJavascriptInterface", mJsBridgeHandler);
        // The config timeout is in seconds: 15 becomes 15000 ms, while 0 or a negative value falls
        // back to 10000 ms.
        if ((timeout = mConfig.getTimeout() * 1000) <= 0) {
            timeout = LOAD_CAPTCHA_TIMEOUT_MILLISECONDS;
        }
        // Ticks every second only to log the remaining time; onFinish is what acts.
        mLoadTimer = new CountDownTimer(timeout, 1000) {
            @Override
            public void onTick(long l) {
                LogUtil.d("网页加载计时 : " + l / 1000);
            }

            @Override
            public void onFinish() {
                LogUtil.d("网页加载超时计时 : onFinish");
                // Once the page has loaded (ORDINARY), expiry does nothing. Otherwise loading
                // stops, the blank page replaces the captcha page and the state becomes TIMEOUT
                // before the report.
                if (captchaState != CaptchaState.ORDINARY) {
                    stopLoading();
                    // 触发html的错误机制
                    loadUrl(BLANK_PAGE_URL);
                    captchaState = CaptchaState.TIMEOUT;
                    reportErrorState();
                }
            }
        };

        registerNetObserver();

    }


    @Override
    public void loadCaptcha(String ticket) {

        // When the ticket fails CheckUtil's check, a parameter error is reported and the method
        // returns without changing state or starting the timer.
        if (!CheckUtil.checkNotNull(ticket)) {
            if (iCaptchaActionCallback != null) {
                iCaptchaActionCallback.onInitFailed(ErrorManager.ERROR_PARAMS_ERROR,
                        ErrorManager.getInstance().getErrorMessage(ErrorManager.ERROR_PARAMS_ERROR));
            }
            return;
        }

        // 先判断网络连通性,没有网络则直接返回
        if (!NetworkUtil.isNetworkAvailable(mContext.getApplicationContext())) {
            // With no active network the page load is not attempted, so no timer runs and the
            // failure is reported at once.
            captchaState = CaptchaState.NET_ERROR;
            reportErrorState();
            return;
        }
        // The ticket is stored before loading so that the page's init-data request sees it.
        mCurTicket = ticket;
        //发起加载验证码的请求
        loadUrl(mCaptchaPageUrl);

        // Calling cancel before start restarts a full countdown when loadCaptcha runs again while
        // an earlier load is still being timed.
        captchaState = CaptchaState.LOADING;
        mLoadTimer.cancel();
        mLoadTimer.start();
    }


    @Override
    public void release() {
        // The timer stops first so onFinish cannot fire later. Observers are unregistered while
        // mContext is still set, because unregistering uses it, and only when a timer exists: init
        // registers them right after creating it, and a second release finds none. Posted error
        // runnables are dropped with the handler.
        LogUtil.d("release");
        if (null != mLoadTimer) {
            mLoadTimer.cancel();
            mLoadTimer = null;
            unregisterNetObserver();
        }

        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }

        mConfig = null;
        iCaptchaActionCallback = null;
        mCaptchaWebView = null;
        mContext = null;

    }


    @Override
    public abstract View obtainCaptchaView();

    @Override
    public abstract void nativeCallJs(String func);

    @Override
    public JsInitData onGetInitData() {
        // Gives the page the configured app id and the ticket from the last loadCaptcha.
        return new JsInitData(mConfig.getAppId(), mCurTicket);
    }


    @Override
    public void onTicketInvalid() {
        // Can arrive at any point after loading, even in ORDINARY, and ends in a failure report.
        captchaState = CaptchaState.ERROR_TICKET_EXPIRED;
        stopLoading();
        reportErrorState();
    }

    @Override
    public void onVerifyFinish(VerifyResult verifyResult) {
        if (iCaptchaActionCallback != null) {
            // Passes the page's capture ticket and ec code straight to onSuccess; captchaState is
            // left as it was.
            reportSuccessState(verifyResult.getCapTicket(), verifyResult.getEcCode());
        }
    }

    protected abstract void loadUrl(String url);

    protected abstract void addJavascriptInterface(Object object, String name);

    protected abstract void stopLoading();

    /**
     * Subclasses call this with page progress. Each value below 100 is forwarded as onLoading. A
     * value of 100 counts only while LOADING, so a repeated 100 after ORDINARY, or one arriving
     * after a timeout or error, does not report success again. Nothing is reported when no
     * callback is set.
     */
    protected void onProgress(String url, int newProgress) {
        LogUtil.p("onProgress url", url, "newProgress", newProgress, "captchaState ", captchaState);
        if (!mCaptchaPageUrl.equalsIgnoreCase(url)) {
            return;
        }
        if (iCaptchaActionCallback != null) {
            if (newProgress < 100) {
                iCaptchaActionCallback.onLoading(newProgress);
            } else if (captchaState == CaptchaState.LOADING) {
                // Cancelling stops the countdown here; onFinish would also ignore an expiry once
                // the state is ORDINARY.
                if (mLoadTimer != null) {
                    mLoadTimer.cancel();
                }
                captchaState = CaptchaState.ORDINARY;
                iCaptchaActionCallback.onInitSuccess();

                LogUtil.d("onInitSuccess" + "  = " + url);
            }
        }
    }

    private void reportSuccessState(String capTicket, String ecCode) {
        if (iCaptchaActionCallback != null) {
            iCaptchaActionCallback.onSuccess(capTicket, ecCode);
        }
    }

    /**
     * Maps the current state to a failure code: expired ticket 100, network 400, timeout 500,
     * anything else -100. The load timer stops, so a failure is reported once.
     */
    protected void reportErrorState() {
        if (mLoadTimer != null) {
            mLoadTimer.cancel();
        }
        int code;
        switch (captchaState) {
            case ERROR_TICKET_EXPIRED:
                code = ErrorManager.ERROR_TICKET_EXPIRED;
                break;
            case NET_ERROR:
                code = ErrorManager.NET_ERROR;
                break;
            case TIMEOUT:
                code = ErrorManager.NET_LOAD_TIMEOUT;
                break;
            default:
                code = ErrorManager.UNKNOWN_ERROR;
                break;
        }
        if (iCaptchaActionCallback != null) {
            iCaptchaActionCallback.onFailed(code, ErrorManager.getInstance().getErrorMessage(code));
        }
    }

    /**
     * 注册网络状态监听
     */
    void registerNetObserver() {
        LogUtil.d("registerNetObserver");
        // API 26 and above follow the default network, API 21 to 25 watch all networks that match
        // a default request, and older versions listen for the connectivity broadcast.
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.registerDefaultNetworkCallback(networkCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest request = new NetworkRequest.Builder().build();
            manager.registerNetworkCallback(request, networkCallback);
        } else {
            mNetReceiver = new NetWorkReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mNetReceiver, filter);
        }
    }

    public void unregisterNetObserver() {
        LogUtil.d("unregister");
        // Follows the same API split as registerNetObserver. The receiver reference is cleared so
        // that a second call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (networkCallback != null) {
                ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                manager.unregisterNetworkCallback(networkCallback);
            }
        } else {
            if (mNetReceiver != null) {
                mContext.unregisterReceiver(mNetReceiver);
                mNetReceiver = null;
            }
        }
    }


    /**
     * Used only below API 21. Refreshes the shared NET_TYPE, logs the old and new type, and
     * reports NET_ERROR whenever a broadcast arrives with no active network. Unlike onLost, it
     * checks neither INIT nor an earlier NET_ERROR.
     */
    class NetWorkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int currentNetType = NetworkUtil.NET_TYPE;
            NetworkUtil.getNetType(context);
            LogUtil.e(currentNetType + "-->" + NetworkUtil.NET_TYPE);
            if (!NetworkUtil.isNetworkAvailable(context)) {
                captchaState = CaptchaState.NET_ERROR;
                reportErrorState();
            }
        }
    }

}
