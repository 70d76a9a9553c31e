/*
 * Static helpers that read the display metrics of the given context's resources, for dp conversion
 * and screen size.
 */
package com.tortatix.captcha.utils;

import android.content.Context;

/**
 * 屏幕尺寸与单位换算
 */
public class DeviceUtils {

    private DeviceUtils() {

    }

    /**
     * dp to px, rounded. For example 28 dp at density 3 gives 84 px.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // dpValue may be fractional: 0.5 dp at density 3 gives 1.5, plus 0.5, so 2 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
