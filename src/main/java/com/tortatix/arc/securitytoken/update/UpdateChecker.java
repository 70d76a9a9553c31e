/*
 * Turns UpgradeManager's check and download callbacks into user-facing steps for one activity.
 * checkUpdate starts a check, and onCheckStart and onCheckFinished bracket it for cancel. A found
 * upgrade opens an UpdateDialog whose buttons call back here. Update now requests the install
 * permission, and up to Android 9 the storage permission, through ActivityMain, then downloads
 * with a progress dialog and installs the apk. A forced upgrade is offered again when a permission
 * is denied or the download fails, and closing its dialog asks the listener to exit.
 */
package com.tortatix.arc.securitytoken.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.tortatix.arc.securitytoken.net.SecurityTokenApi;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.util.ToastManager;

/**
 * 检测升级: 驱动 UpgradeManager 检测, 弹出升级对话框 (强制或可选), 申请安装权限, 下载并安装新 apk
 */
public class UpdateChecker implements UpgradeManager.UpgradeListener, UpgradeManager.ApkPathListener,
        UpgradeManager.ErrorListener, UpgradeManager.ProgressListener, UpdateDialog.UpdateListener {

    private static final String DIALOG_TAG = "updateDialog";

    /**
     * Cast to FragmentActivity to show the dialog and to ActivityMain for permissions, so the
     * update button works only when this is an ActivityMain.
     */
    private Activity activity;

    private UpdateListener listener;

    private UpgradeManager upgradeManager;

    /**
     * Non-null exactly while a download is running; onError uses this to tell a failed download
     * from a failed check.
     */
    private ProgressDialog progressDialog;

    /**
     * 正在下载的升级
     */
    private Upgrade downloadingUpgrade;

    /**
     * 用户主动检测: 不受每天一次的限制, 并提示"已是最新版本"和错误
     */
    private boolean force = false;

    /**
     * 当前升级是否强制升级
     */
    private boolean forceUpdate = false;

    /**
     * Set by onCheckStart and cleared by onCheckFinished or cancel; cancel does nothing while it
     * is false.
     */
    private boolean checking = false;

    /**
     * 检测已取消, 之后到达的检测结果不再处理
     */
    private boolean cancelled = false;

    public UpdateChecker(Activity activity, UpdateListener listener) {
        this.activity = activity;
        this.listener = listener;
        upgradeManager = new UpgradeManager(activity);
        upgradeManager.setUpgradeListener(this);
        upgradeManager.setApkPathListener(this);
        upgradeManager.setErrorListener(this);
        upgradeManager.setProgressListener(this);
    }

    /**
     * 检测升级
     *
     * @param force 是否强制检测 (用户主动检测)
     */
    public void checkUpdate(boolean force) {
        this.force = force;
        // Clears an earlier cancel so the results of this new check are handled.
        cancelled = false;
        upgradeManager.checkUpgrade(force);
    }

    /**
     * 取消正在进行的检测
     */
    public void cancel() {
        if (checking) {
            checking = false;
            cancelled = true;
            upgradeManager.stopCheck();
            // Stops both the manager's check and the network request behind it.
            SecurityTokenApi.getInstance(activity).cancelCheckSoftUpdate();
        }
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    @Override
    public void onCheckStart() {
        checking = true;
    }

    @Override
    public void onUpgradeFound(Upgrade upgrade, boolean force) {
        if (cancelled || activity.isFinishing()) {
            return;
        }
        // Kept per upgrade so later permission denials and download errors know whether to offer
        // it again.
        forceUpdate = force;
        showUpdateDialog(upgrade);
    }

    private void showUpdateDialog(Upgrade upgrade) {
        UpdateDialog dialog = UpdateDialog.newInstance(upgrade, forceUpdate);
        // A forced upgrade dialog cannot be dismissed by back or an outside touch; only its
        // buttons close it.
        dialog.setCancelable(!forceUpdate);
        dialog.setListener(this);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(dialog, DIALOG_TAG).commitAllowingStateLoss();
    }

    @Override
    public void onNoUpgrade() {
        // No upgrade and already latest end in the same toast, shown only for a user check that
        // was not cancelled.
        onLatest();
    }

    @Override
    public void onLatest() {
        if (force && !cancelled) {
            ToastManager.getInstance(activity).showToast("当前已是最新版本");
        }
    }

    @Override
    public void onCheckFinished() {
        checking = false;
    }

    @Override
    public void onUpdateNowClick(View v, final Upgrade upgrade) {
        final ActivityMain activityMain = (ActivityMain) activity;
        activityMain.requestInstallPermission(new ActivityMain.InstallCallback() {
            @Override
            public void onAllowed() {
                // apk 存在应用私有目录, 外部存储权限只在 Android 9 及以下申请
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    // Example: on Android 10 the SDK level is 29, above P at 28, so the storage
                    // permission is skipped.
                    download(upgrade);
                    return;
                }
                activityMain.requestStoragePermission(new ActivityMain.InstallCallback() {
                    @Override
                    public void onAllowed() {
                        download(upgrade);
                    }

                    @Override
                    public void onDenied() {
                        reofferForcedUpdate(upgrade);
                    }
                });
            }

            @Override
            public void onDenied() {
                // An optional upgrade is simply dropped when the permission is denied.
                reofferForcedUpdate(upgrade);
            }
        });
    }

    private void reofferForcedUpdate(Upgrade upgrade) {
        // 强制升级时重新弹出升级对话框
        if (forceUpdate && !activity.isFinishing()) {
            showUpdateDialog(upgrade);
        }
    }

    private void download(Upgrade upgrade) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载新版本...");
        progressDialog.setCancelable(false);
        // Not cancelable, so it stays until onApkDownloaded or onError dismisses it.
        progressDialog.show();
        downloadingUpgrade = upgrade;
        upgradeManager.downloadApk(upgrade.getApkUrl());
    }

    @Override
    public void onCloseClick(View v, Upgrade upgrade) {
        // Closing an optional upgrade needs no action here.
        if (forceUpdate) {
            listener.onExit();
            listener.onFinish();
        }
    }

    @Override
    public void onProgress(int total, int read) {
        if (progressDialog != null) {
            // Both values come straight from the manager, so the bar shows read out of total; e.g.
            // 512 of 2048 fills a quarter.
            progressDialog.setMax(total);
            progressDialog.setProgress(read);
        }
    }

    @Override
    public void onApkDownloaded(String apkPath) {
        // Dismissing first also clears the downloading state that onError checks.
        dismissProgress();
        upgradeManager.installApk(apkPath);
    }

    @Override
    public void onError(int error) {
        // Captured before dismissProgress nulls the field.
        boolean downloading = progressDialog != null;
        dismissProgress();
        if (downloading) {
            ToastManager.getInstance(activity).showToast("新版本下载失败，请稍后重试");
            // Uses the upgrade saved by download, since the error callback carries only an error
            // code.
            reofferForcedUpdate(downloadingUpgrade);
        } else if (force && !cancelled) {
            ToastManager.getInstance(activity).showToast("检查更新失败，请稍后重试");
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 检测升级的回调, 调用方按需覆写
     */
    public static abstract class UpdateListener {
        /**
         * 强制升级被拒绝, 退出 App
         */
        public void onExit() {
        }

        /**
         * 强制升级被拒绝, 结束当前界面
         */
        public void onFinish() {
        }
    }
}
