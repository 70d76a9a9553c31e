/*
 * Drives one captcha session. initParams checks and stores the activity and config, then creates
 * the ICaptcha. startValidate either loads into a caller-supplied view or wraps the captcha in a
 * dialog container and shows it. setCaptcha must come before initParams, because initParams fixes
 * whether a container is needed. Dismissing the container releases the captcha and drops the
 * container, so the next startValidate builds both again. release tears down everything, including
 * the shared ErrorManager.
 */
package com.tortatix.captcha.core;

import android.app.Activity;

import com.tortatix.captcha.CaptchaConfig;
import com.tortatix.captcha.ICaptchaActionCallback;
import com.tortatix.captcha.core.manager.ErrorManager;
import com.tortatix.captcha.core.webview.ICaptchaView;
import com.tortatix.captcha.utils.CheckUtil;
import com.tortatix.captcha.utils.LogUtil;
import com.tortatix.captcha.view.CaptchaContainerDialog;
import com.tortatix.captcha.view.ICaptchaContainer;

import java.lang.ref.SoftReference;

public class CaptchaManagerImpl implements ICaptchaManager, ICaptchaContainer.ICaptchaContainerDismissListener {

    ICaptchaActionCallback iCaptchaActionCallback;

    /**
     * Held softly so this manager alone does not keep the activity alive; startValidate checks
     * get() before using it.
     */
    private SoftReference<Activity> mActivity;
    private CaptchaConfig mCaptchaConfig;
    private ICaptcha iCaptcha = null;
    private ICaptchaView iCaptchaView;
    /**
     * True when no view came through setCaptcha, meaning the captcha is shown inside a
     * CaptchaContainerDialog.
     */
    private boolean requireContainer;
    /**
     * Non-null while a dialog session is live; startValidate refuses to open a second one.
     */
    private ICaptchaContainer container;

    public CaptchaManagerImpl() {
        LogUtil.d("create CaptchaManagerImpl");
    }

    @Override
    public void initParams(Activity activity, CaptchaConfig mCaptchaConfig, ICaptchaActionCallback iCaptchaActionCallback) {
        LogUtil.d("initParams");

        if (!CheckUtil.checkNotNull(activity)) {
            throw new IllegalArgumentException("CaptchaSDK init failed." + "activity cannot be null.");
        }

        if (!CheckUtil.checkNotNull(mCaptchaConfig)) {
            throw new IllegalArgumentException("CaptchaSDK init failed. CaptchaConfig can not be null.");
        }
        this.iCaptchaActionCallback = iCaptchaActionCallback;
        ErrorManager.getInstance().init(activity);
        this.mActivity = new SoftReference<>(activity);
        this.mCaptchaConfig = mCaptchaConfig;

        // initCaptcha reads the activity, config and callback, so it must run after they are
        // stored above.
        initCaptcha();
        requireContainer = iCaptchaView == null;

    }


    /**
     * Creates the captcha only when none exists; an existing one is reused until release or
     * container dismissal clears it. It gets the application context, and the callback is set
     * before init runs.
     */
    private void initCaptcha() {
        if (iCaptcha == null) {
            iCaptcha = CaptchaFactory.create(mActivity.get().getApplicationContext(), iCaptchaView);
            iCaptcha.setCaptchaActionCallback(iCaptchaActionCallback);
            iCaptcha.init(mCaptchaConfig);
            LogUtil.p("new iCaptcha", iCaptcha);
        } else {
            LogUtil.p("iCaptcha not null", iCaptcha);
        }
    }

    /**
     * Reuses an existing container, then rebinds the callback, the child captcha and the config on
     * every call; addChild runs before init.
     */
    private void initCaptchaContainer() {
        if (container == null) {
            container = new CaptchaContainerDialog();
            LogUtil.d("new CaptchaContainerDialog");
        }
        LogUtil.p("init CaptchaContainerDialog", container, "with", iCaptcha);
        container.setICaptchaActionCallback(iCaptchaActionCallback);
        container.addChild(iCaptcha);
        container.init(mCaptchaConfig);
    }


    @Override
    public void startValidate(String junyiData) {
        LogUtil.d("startValidate");
        // Returns quietly when the activity was never set, has been collected or is finishing,
        // instead of showing anything on it.
        if (mActivity == null || mActivity.get() == null || mActivity.get().isFinishing()) {
            LogUtil.d("Activity is killed.");
            return;
        }

        if (!CheckUtil.checkNotNull(mCaptchaConfig)) {
            throw new IllegalArgumentException("CaptchaSDK startValidate failed. method initParams must  be call first.");
        }

        // Recreates the captcha when a previous dialog's dismissal released it.
        initCaptcha();
        LogUtil.d("requireContainer = " + requireContainer);
        if (requireContainer) {
            // A live container means a dialog is already showing, so a repeated call only logs an
            // error.
            if (container != null) {
                LogUtil.e("captcha container already shown.");
                return;
            }
            initCaptchaContainer();
            container.doShow(mActivity.get(), junyiData);
            // The listener is attached after doShow; onContainerDismiss then resets state so a
            // later call can show a new dialog.
            container.setDismissListener(this);
        } else {
            // View mode uses no container, so each call reloads the same captcha.
            iCaptcha.loadCaptcha(junyiData);
        }
    }

    /**
     * Acts only on a dialog container; in view mode it does nothing.
     */
    @Override
    public void close() {
        if (container != null) {
            container.doDismiss();
        }
    }


    /**
     * Returns the instance to its state before initParams, including the view, so setCaptcha and
     * initParams are needed again. The container is unhooked first, so it no longer points at this
     * manager or the caller's callback.
     */
    @Override
    public void release() {
        LogUtil.d("release");
        ErrorManager.getInstance().release();
        if (iCaptcha != null) {
            iCaptcha.release();
            iCaptcha = null;
        }
        if (container != null) {
            container.setDismissListener(null);
            container.setICaptchaActionCallback(null);
            container = null;
        }
        if (mCaptchaConfig != null) {
            mCaptchaConfig = null;
        }
        iCaptchaView = null;
        iCaptchaActionCallback = null;
        requireContainer = false;
        if (mActivity != null) {
            mActivity.clear();
        }

    }


    /**
     * Allowed only while no config is stored, that is before initParams or after release;
     * otherwise it throws IllegalStateException.
     */
    @Override
    public void setCaptcha(ICaptchaView captchaView) {
        if (mCaptchaConfig != null) {
            throw new IllegalStateException("CaptchaConfig has been set. You have to call method setCaptcha before initParams");
        }
        iCaptchaView = captchaView;

    }

    /**
     * Called when the dialog closes. It releases the captcha and drops the container but keeps the
     * config and activity, so startValidate can open a fresh dialog.
     */
    @Override
    public void onContainerDismiss() {
        if (iCaptcha != null) {
            iCaptcha.release();
            iCaptcha = null;
        }

        if (container != null) {
            container.setDismissListener(null);
            container.setICaptchaActionCallback(null);
            container = null;
        }
    }
}
