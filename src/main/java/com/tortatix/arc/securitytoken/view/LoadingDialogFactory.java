/*
 * Builds a dialog with no title that holds only a ProgressBar; the caller shows and dismisses it.
 */
package com.tortatix.arc.securitytoken.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 网络请求时的加载框：只有一个转圈，点外面不消失（返回键由 NetController 处理）
 */
public final class LoadingDialogFactory {

    private LoadingDialogFactory() {
    }

    /**
     * @return 尚未显示的加载框
     */
    public static Dialog create(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        // setCancelable keeps its default here, so the back key can still cancel the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
