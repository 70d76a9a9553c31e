/*
 * Shows a WebView page chosen by an integer type: a bundled user-policy file or one of three help
 * URLs from string resources. The type comes from KEY_TYPE in a Bundle. It arrives through
 * onSysAction when the host is an AbstractActivitySys, or through onVerifyPrepared inside
 * ActivityGestureVerify, and it must arrive before onCreateView, where initViews loads the page. A
 * load error shows an overlay, and tapping it reloads. The back key steps through web history
 * before it leaves the fragment.
 */
package com.tortatix.arc.securitytoken.ui.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.KeyboardUtils;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.view.SysTitleLayout;

/**
 * Fragment，实现了{@link View.OnClickListener}, {@link ActivityGestureVerify.GestureVerifyCallback}接口。
 */
public class FragmentWebView extends BaseSystemFragment implements
        View.OnClickListener, ActivityGestureVerify.GestureVerifyCallback {
    private static final Logger LOG = Logger.getLogger(
            FragmentWebView.class.getCanonicalName());

    @ViewInject(value = R.id.systitle)
    private SysTitleLayout titleLayout;

    @ViewInject(value = R.id.contentWebView)
    private WebView webView;

    @ViewInject(value = R.id.loadErrorTipsLayout)
    private LinearLayout loadErrorLayout;

    /**
     * Bundle key that both onSysAction and onVerifyPrepared read.
     */
    public static final String KEY_TYPE = "key_type";
    public static final int TYPE_USER_POLICY = 1;
    public static final int TYPE_HELP_LIST =2;
    public static final int TYPE_CANT_RECEIVE_CODE =3;
    public static final int TYPE_PHONE_WRONG = 4;

    /**
     * Defaults to 0, which matches no case in initViews, so the WebView stays empty unless a type
     * arrives first. Bundle.getInt also returns 0 when the key is absent.
     */
    private int type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, null);
        ViewInjector.injectView(this, view);
        initViews();
        return view;
    }

    private void initViews() {
        setupWebViewClient();
        KeyboardUtils.hideKeyboard(getActivity());
        loadErrorLayout.setOnClickListener(this);
        // Sets a dark background, shown before a page loads or when it has none.
        webView.setBackgroundColor(Color.parseColor("#313131"));
        // setLayerType exists only from API 11, so the software layer is set only on those
        // versions.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // 按类型加载页面
        switch (type) {
            case TYPE_USER_POLICY:
                loadUserPolicy();
                break;
            case TYPE_HELP_LIST:
                loadHelpList();
                break;
            case TYPE_CANT_RECEIVE_CODE:
                loadCantReceiveCodeHelp();
                break;
            case TYPE_PHONE_WRONG:
                loadPhoneNumberWrongHelp();
                break;
        }

    }

    private void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LOG.debug("onPageStarted() url=" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LOG.debug("onPageFinished() url=" + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                LOG.debug("onReceivedError（） errorCode=" + errorCode + ";description=" + description
                        + ";failingUrl=" + failingUrl);
                // The error overlay stays visible until a tap on it calls reloadPage.
                showLoadError();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load clicked links itself instead of handing
                // them to another app.
                return false;
            }
        });
    }

    // 加载用户政策页面
    private void loadUserPolicy() {
        titleLayout.setTitleText(getString(R.string.tortatixPassportUserPolicy));
        // Loaded from the app's bundled assets, so no network is needed.
        webView.loadUrl("file:///android_asset/html/user_policy.html");
    }

    // 加载帮助列表页面
    private void loadHelpList() {
        titleLayout.setTitleText(getString(R.string.helpInfo));
        // The address comes from a string resource, so it can change without code edits.
        String url = getString(R.string.helpInfoListUrl);
        webView.loadUrl(url);
    }

    /**
     * 接收不到验证码的帮助页面
     */
    private void loadCantReceiveCodeHelp() {
        titleLayout.setTitleText(getString(R.string.helpInfo));
        String url = getString(R.string.cantReceiveVerifyCodeHelpUrl);
        webView.loadUrl(url);
    }

    /**
     * 手机号码错误的帮助页面
     */
    private void loadPhoneNumberWrongHelp() {
        titleLayout.setTitleText(getString(R.string.helpInfo));
        String url = getString(R.string.phoneNumberWrongHelpUrl);
        webView.loadUrl(url);
    }

    @Override
    public void onSysAction(AbstractActivitySys activitySys, Bundle bundle) {
        super.onSysAction(activitySys, bundle);
        // A null bundle keeps the current type.
        if (bundle != null) {
            type = bundle.getInt(KEY_TYPE);
        }

        // The footer is hidden for the user policy and shown for the help list. The other two
        // types leave it as it was.
        if (type == TYPE_USER_POLICY) {
            activitySys.setFooterVisible(false);
        } else if (type == TYPE_HELP_LIST) {
            activitySys.setFooterVisible(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The error overlay is the only view registered with this listener.
            case R.id.loadErrorTipsLayout:
                reloadPage();
                break;
        }
    }

    private void reloadPage() {
        hideLoadError();
        // Retries the current URL. If it fails again, onReceivedError shows the overlay again.
        webView.reload();
    }

    private void showLoadError() {
        loadErrorLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoadError() {
        loadErrorLayout.setVisibility(View.GONE);
    }

    @Override
    protected boolean canBackPressed() {
        LOG.debug("FragmentWebView canBackPressed()");
        // When the page has history, the press is spent going back one page and false is returned.
        // Otherwise the base class decides.
        if (webView.canGoBack()) {
            LOG.debug("FragmentWebView canBackPressed()  canGoBack()");
            webView.goBack();
            return false;
        }
        return super.canBackPressed();
    }

    @Override
    public void onVerifyPrepared(ActivityGestureVerify verifyActivity, Bundle bundle) {
        // Sets the type as onSysAction does but leaves the footer alone, because this host has
        // none of those calls.
        if (bundle != null) {
            type = bundle.getInt(KEY_TYPE);
        }
    }

    @Override
    public Bundle provideBundle(ActivityGestureVerify verifyActivity) {
        // Hands nothing on, so in ActivityGestureVerify.onAccountVerified the page below receives
        // null.
        return null;
    }

}
