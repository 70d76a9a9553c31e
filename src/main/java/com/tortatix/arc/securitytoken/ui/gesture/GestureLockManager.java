/*
 * Decides when to show the gesture verify screen as the app returns to the foreground. getInstance
 * binds the current activity to one shared instance and onAppBackground unbinds it.
 * onAppForeground starts the verify activity only while an activity is bound and no lock is
 * already showing.
 */
package com.tortatix.arc.securitytoken.ui.gesture;

import android.app.Activity;
import android.content.Intent;

import com.tortatix.arc.securitytoken.ui.common.ActivityGestureVerify;
import com.tortatix.arc.securitytoken.util.GestureSettings;
import com.tortatix.arc.securitytoken.util.StringUtils;

/**
 * 启动手势锁: App 回到前台时, 若已开启启动锁且保存了手势密码, 弹出手势校验界面.
 * ActivityGestureVerify 以 request code 0 启动, 其结果 (2, 3, 4) 由 ActivityMain.onActivityResult 处理.
 */
public class GestureLockManager {
    private static GestureLockManager instance;

    /**
     * 手势校验界面是否已在显示, 由 release 清除
     */
    private static boolean lockShowing = false;

    private Activity activity;

    private GestureLockManager() {
    }

    public static synchronized GestureLockManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new GestureLockManager();
        }
        // The activity is replaced on every call, so the last caller's activity is the one that
        // launches the lock.
        instance.activity = activity;
        return instance;
    }

    public void onAppForeground() {
        if (lockShowing || activity == null || activity.isFinishing()) {
            return;
        }
        if (GestureSettings.isGestureLockStartup(activity)
                && !StringUtils.isBlank(GestureSettings.getGestureKey(activity))) {
            // Set before launching so repeated foreground calls do not stack a second verify
            // screen.
            lockShowing = true;
            activity.startActivityForResult(new Intent(activity, ActivityGestureVerify.class), 0);
        }
    }

    /**
     * App 进入后台, 不再持有前台的 Activity
     */
    public static synchronized void onAppBackground() {
        if (instance != null) {
            instance.activity = null;
        }
    }

    /**
     * 手势校验界面关闭时调用
     */
    public static synchronized void release() {
        lockShowing = false;
        instance = null;
    }
}
