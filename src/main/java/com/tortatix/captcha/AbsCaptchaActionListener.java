/*
 * Supplies empty callback defaults so subclasses implement only onSuccess and onFailed; onRefresh
 * is final, so it always stays a no-op.
 */
package com.tortatix.captcha;

public abstract class AbsCaptchaActionListener implements ICaptchaActionCallback {

    @Override
    public void onInitSuccess() {

    }

    @Override
    public void onInitFailed(int code, String msg) {

    }

    @Override
    public void onLoading(int progress) {

    }

    @Override
    public void onClose() {

    }

    @Override
    public final void onRefresh() {

    }
}
