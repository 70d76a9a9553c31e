/*
 * Shows a new long or short toast on each call using the application context, so repeated calls
 * queue separate toasts.
 */
package com.tortatix.arc.securitytoken.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 工具类
 * 
 */
public final class ToastUtils {

    public static void showLongToast(final Context ctx,final String text) {
        Toast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
    
    public static void showShortToast(final Context ctx,final String text) {
        Toast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
