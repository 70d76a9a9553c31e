/*
 * Stand-in for the analytics service's client (com.umeng.analytics), which no registry serves.
 * Page and session events go nowhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onKillProcess(Context context) {
    }
}
