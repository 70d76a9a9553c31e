/*
 * Drives update checks and APK downloads from the app side. Each action builds an Intent for
 * UpgradeService carrying an action code and, when a reply is wanted, this object as the receiver.
 * Results come back in onResultReceived and become listener calls. A static checking flag shared
 * by all instances is set when work starts and cleared on info, error or APK-ready results, so
 * overlapping checks are refused. Update info is judged by version codes, the bad-version list and
 * the minimum version. Non-forced prompts happen at most once per day, tracked in
 * SharedPreferences.
 */
package com.tortatix.arc.securitytoken.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.util.ToastManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventListener;

/**
 * 升级检测，后台检测后会发出升级通知
 */
public class UpgradeManager extends ResultClient {
    /**
     * 执行检测升级
     */
    public static final int ACTION_CHECK = 1;

    /**
     * 停止服务
     */
    public static final int ACTION_STOP = 2;

    /**
     * 下载apk
     */
    public static final int ACTION_DOWNLOAD = 3;

    /**
     * 检测到升级信息的结果通知码
     */
    public static final int RESULT_UPGRADE_INFO = 1;

    /**
     * 出错的结果通知码
     */
    public static final int RESULT_ERROR = 2;

    /**
     * 下载apk的结果通知码
     */
    public static final int RESULT_APK_READY = 3;

    /**
     * 结果通知码 - 下载进度
     */
    public static final int RESULT_PROGRESS = 4;

    /**
     * 错误通知码 - 检测升级信息失败的错误
     */
    public static final int ERROR_CHECK_FAILED = 1;

    /**
     * 错误通知码 - 下载 Apk 失败的错误
     */
    public static final int ERROR_DOWNLOAD = 2;

    /**
     * 错误通知码
     */
    public static final int ERROR_NETWORK = 3;

    /**
     * 错误通知码
     */
    public static final int ERROR_STORAGE = 4;

    /**
     * 接口回调参数key - 返回apk包路径
     */
    public static final String KEY_APK_PATH = "apkPath";

    /**
     * 接口回调参数key - apk总大小
     */
    public static final String KEY_TOTAL = "total";

    /**
     * 接口回调参数key - 已下载的大小
     */
    public static final String KEY_READ = "read";

    // Service方法送入参数KEY
    public static final String KEY_ACTION = "action";
    public static final String KEY_RECEIVER = "receiver";
    public static final String KEY_UPGRADE = "upgrade";
    public static final String KEY_CHECK_DATE = "CheckDate";

    /**
     * 由外部传入要下载的apk路径
     */
    public static final String KEY_URL = "url";

    /**
     * 服务回调的ErrorCode的参数名
     */
    public static final String KEY_ERROR = "error";

    /**
     * 是否正在检测升级
     */
    private static volatile boolean checking = false;

    /**
     * Result codes handed to the superclass constructor: info, error and APK-ready.
     */
    public static final int[] RESULT_CODES = new int[]{
            RESULT_UPGRADE_INFO,
            RESULT_ERROR,
            RESULT_APK_READY
    };

    private static final String TAG = "UpgradeManager";

    /**
     * Private "upgrade" preferences; only KEY_CHECK_DATE, the day of the last non-forced prompt,
     * is stored here.
     */
    private SharedPreferences preferences;

    private Context context;

    /**
     * Check-lifecycle and decision callbacks; checkUpgrade calls onCheckStart directly, so set
     * this before checking.
     */
    private UpgradeListener upgradeListener;

    private ApkPathListener apkPathListener;

    private ErrorListener errorListener;

    private ProgressListener progressListener;

    /**
     * 是否强制检测升级，默认否，每天最多提示一次
     */
    private boolean forceCheck = false;

    /**
     * Day stamp in yyyy-MM-dd form, where only equality with the stored stamp matters. It is
     * recomputed on every result, so a long-lived manager compares against the current day.
     */
    private String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /**
     * 初始化检测器
     *
     * @param context 上下文
     */
    public UpgradeManager(Context context) {
        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one, normally the main thread.
        super(new Handler(), RESULT_CODES);
        if (this.context == null) {
            // The application context is kept instead of the caller's, so the manager does not
            // hold on to an Activity; it serves services, preferences and the package manager.
            this.context = context.getApplicationContext();
        }
        preferences = this.context.getSharedPreferences("upgrade", Context.MODE_PRIVATE);
    }

    /**
     * 检测是否有升级
     *
     * @param forceCheck 是否强制检测升级
     * @return 如果当前正在检测中，则会返回false
     */
    public boolean checkUpgrade(boolean forceCheck) {
        // Assigned before the busy test, so a refused call still replaces the flag that the
        // running check's result will read.
        this.forceCheck = forceCheck;
        // The class lock plus the static flag make the test-and-set atomic across all
        // UpgradeManager instances.
        synchronized (UpgradeManager.class) {
            if (!checking) {
                checking = true;
                // Receiver included so the service can send back the update info or an error.
                context.startService(buildIntent(ACTION_CHECK, true));
                upgradeListener.onCheckStart();
                return true;
            } else {
                ToastManager.getInstance(context).showToast("正在检查软件更新,请稍后...");
                return false;
            }
        }
    }

    /**
     * 停止检测
     */
    public void stopCheck() {
        // Sends the stop action only while work is marked as running, and clears the flag first;
        // the stop intent carries no receiver.
        if (checking) {
            checking = false;
            context.startService(buildIntent(ACTION_STOP, false));
        }
    }

    private Intent buildIntent(int action, boolean withReceiver) {
        Intent intent = new Intent(context, UpgradeService.class);
        intent.putExtra(KEY_ACTION, action);
        if (withReceiver) {
            // The manager itself travels as a Parcelable extra; the service reads it back with
            // getParcelableExtra and sends its results to it.
            intent.putExtra(KEY_RECEIVER, this);
        }
        return intent;
    }


    /**
     * 下载apk到本地
     *
     * @param url apk下载链接
     * @throws RuntimeException 下载链接为空时
     */
    public void downloadApk(String url) {
        if (StringUtils.isBlank(url)) {
            // A blank URL fails here, before the busy flag is touched or the service is started.
            throw new RuntimeException("empty remote url");
        }
        // Marks work as running, so checkUpgrade is refused until the APK-ready or error result
        // arrives.
        checking = true;
        Intent intent = buildIntent(ACTION_DOWNLOAD, true);
        intent.putExtra(KEY_URL, url);
        context.startService(intent);
    }

    /**
     * 安装apk，response方法里使用更方便；
     *
     * @param apkPath apk全路径
     */
    public void installApk(String apkPath) {

        if (StringUtils.isBlank(apkPath)) {
            throw new RuntimeException("empty storage url");
        }
        //安装apk
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because startActivity is called from the application context rather than from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(apkPath);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(context, "com.tortatix.arc.securitytoken.provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(file);
        }
        // Makes the file readable by others (rw-r--r--) so the installer can open it; the process
        // is not waited for, and an IOException is only printed.
        String command = "chmod 644 " + file;
        try {
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected void onResultReceived(int resultCode, Bundle data) {
        today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Log.d(TAG, "onReceiveResult: " + resultCode);
        switch (resultCode) {
            case RESULT_UPGRADE_INFO: {
                checking = false;
                upgradeListener.onCheckFinished();
                Upgrade upgrade = data.getParcelable(KEY_UPGRADE);
                // Returns 0 when package info cannot be read, which makes any positive new version
                // code count as newer.
                int versionCode = getCurrentVersionCode();
                if (upgrade.getNewVersionCode() > versionCode) {
                    boolean isBadVersion = false;
                    // Example: badVersion "12,,15" with installed code 15 splits into "12", "" and
                    // "15"; the empty entry is skipped and 15 matches, so the update is forced.
                    String[] badVersions = upgrade.getBadVersion().split(",");
                    for (String v : badVersions) {
                        if (!"".equals(v) && versionCode == Integer.parseInt(v)) {
                            isBadVersion = true;
                            break;
                        }
                    }
                    if (upgradeListener != null) {
                        // Forced updates ignore the daily limit, e.g. minVersionCode 20 with an
                        // installed 18 prompts every time.
                        if (isBadVersion || upgrade.getMinVersionCode() > versionCode) {
                            // 强制更新
                            upgradeListener.onUpgradeFound(upgrade, true);
                        } else {
                            // 非强制检测时，每天只提示一次升级
                            if (!forceCheck && today.equals(preferences.getString(KEY_CHECK_DATE, ""))){
                                // Already prompted today on a non-forced check, so a newer version
                                // is reported as no upgrade.
                                upgradeListener.onNoUpgrade();
                            } else {
                                // commit writes synchronously, and the day is recorded before the
                                // prompt, so the next non-forced check today takes the branch
                                // above.
                                preferences.edit().putString(KEY_CHECK_DATE, today).commit();
                                upgradeListener.onUpgradeFound(upgrade, false);
                            }
                        }
                    }
                } else {
                    // Nothing newer, so the service is told to stop; the upgrade-found branch
                    // above sends no stop.
                    context.startService(buildIntent(ACTION_STOP, false));
                    if (upgradeListener != null) {
                        // Equal codes mean this is the latest version; a lower server code is
                        // reported as no upgrade.
                        if (upgrade.getNewVersionCode() == versionCode) {
                            upgradeListener.onLatest();
                        } else {
                            upgradeListener.onNoUpgrade();
                        }
                    }
                }
                break;
            }

            case RESULT_APK_READY: {
                // Clears the flag set by downloadApk; the path listener gets the value stored
                // under KEY_APK_PATH.
                checking = false;
                if (upgradeListener != null) {
                    upgradeListener.onCheckFinished();
                }
                if (apkPathListener != null) {
                    apkPathListener.onApkDownloaded(data.getString(KEY_APK_PATH));
                }
                break;
            }

            case RESULT_ERROR: {
                checking = false;
                if (upgradeListener != null) {
                    upgradeListener.onCheckFinished();
                }
                if (errorListener != null) {
                    // The error code under KEY_ERROR is one of the ERROR_* values, e.g.
                    // ERROR_DOWNLOAD after a failed download.
                    errorListener.onError(data.getInt(KEY_ERROR));
                }
                break;
            }

            case RESULT_PROGRESS: {
                // Progress leaves the checking flag alone; total and read are byte counts sent by
                // the service.
                if (progressListener != null) {
                    progressListener.onProgress(data.getInt(KEY_TOTAL), data.getInt(KEY_READ));
                }
                break;
            }
        }
    }

    public void setUpgradeListener(UpgradeListener upgradeListener) {
        this.upgradeListener = upgradeListener;
    }

    public void setApkPathListener(ApkPathListener apkPathListener) {
        this.apkPathListener = apkPathListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * 获取当前app的版本号
     *
     * @return 当前app版本号
     */
    public int getCurrentVersionCode() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 升级通知监听器
     */
    public interface UpgradeListener extends EventListener {
        /**
         * 开始升级检测
         */
        void onCheckStart();

        /**
         * 有可用升级
         *
         * @param upgrade 升级信息
         * @param force   是否强制更新
         */
        void onUpgradeFound(Upgrade upgrade, boolean force);

        /**
         * 没有可用升级
         */
        void onNoUpgrade();

        /**
         * 当前版本就是最新版
         */
        void onLatest();

        /**
         * 检测完成
         */
        void onCheckFinished();
    }

    /**
     * 升级下载通知监听器
     */
    public interface ApkPathListener extends EventListener {

        /**
         * Apk下载完成
         *
         * @param apkPath apk路径
         */
        void onApkDownloaded(String apkPath);
    }

    /**
     * 异常监听器
     */
    public interface ErrorListener extends EventListener {
        /**
         * 出现错误，参考 ERROR_* 的取值
         *
         * @param error 错误码
         */
        void onError(int error);
    }

    /**
     * 进度监听器
     */
    public interface ProgressListener extends EventListener {
        /**
         * 当前进度
         *
         * @param total apk全部大小
         * @param read  当前已下载
         */
        void onProgress(int total, int read);
    }
}
