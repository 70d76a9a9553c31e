/*
 * Converts dp to pixels by display density with rounding: 3 dp at density 1.5 gives 4.5, plus 0.5,
 * so 5 px.
 */
package com.tortatix.arc.securitytoken.util;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DimenUtils {
    /**
     * dp转px，四舍五入
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
