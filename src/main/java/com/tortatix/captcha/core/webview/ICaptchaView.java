/*
 * Marker type for captcha views; it adds nothing to ViewParent.
 */
package com.tortatix.captcha.core.webview;

import android.view.ViewParent;

public interface ICaptchaView extends ViewParent {
}
