/*
 * One process-wide object reports whether a network is connected and keeps a flag so only one
 * package download runs at a time. Callers check canDownload, call start before downloading and
 * stop when done. canDownload stays false between those two calls.
 */
package com.tortatix.arc.securitytoken.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络是否可用，以及同一时间只下载一个安装包
 */
public final class DownloadGuard {
    /**
     * Created on the first getInstance call; the first caller's context fixes the application
     * context used from then on.
     */
    private static DownloadGuard instance;
    private final Context context;
    private boolean downloading;

    private DownloadGuard(Context context) {
        // The application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized DownloadGuard getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadGuard(context);
        }
        return instance;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 网络可用并且没有正在进行的下载
     */
    public synchronized boolean canDownload() {
        // A network must be connected and no download may be marked as running; either condition
        // alone gives false.
        return isNetworkAvailable() && !downloading;
    }

    /**
     * 开始下载；在 stop 之前 canDownload 返回 false
     *
     * @param foreground 下载是否由用户在前台发起（只作说明）
     */
    public synchronized void start(boolean foreground) {
        downloading = true;
    }

    public synchronized void stop() {
        downloading = false;
    }
}
