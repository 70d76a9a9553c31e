/*
 * Hosts the app's tabbed pages through the inherited page machinery and adds update checks,
 * permission requests and lifecycle handling on top. onCreate starts an update check unless
 * gesture-lock startup is on. Permission results flow from onRequestPermissionsResult into
 * PermissionManager, and request code 3 also resumes the stored InstallCallback. Results for
 * request code 0 arrive in onActivityResult, which sets relaunchOnResume so that onResume later
 * restarts the activity.
 */
package com.tortatix.arc.securitytoken.ui.system;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.ui.account.AccountManageFragment;
import com.tortatix.arc.securitytoken.ui.common.ActivityGestureVerify;
import com.tortatix.arc.securitytoken.update.RequestInstallDialog;
import com.tortatix.arc.securitytoken.update.UpdateChecker;
import com.tortatix.arc.securitytoken.util.GestureSettings;
import com.tortatix.permission.PermissionManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * basic activity of application.
 *
 */
public final class ActivityMain extends AbstractActivitySys
        implements FragmentSysFooter.TabSelectionListener  {
    /**
     * Created in onCreate. Both permission request methods and onRequestPermissionsResult go
     * through it.
     */
    private PermissionManager permissionManager;
    private UpdateChecker updateChecker;
    private RequestInstallDialog updateDialog;
    /**
     * Result codes that onActivityResult matches for request code 0.
     */
    public static final int RESULT_STAY = 1;
    public static final int RESULT_RETRY_CHECK = 2;
    public static final int RESULT_RELAUNCH = 3;
    public static final String LOG_TAG = "SecurityToken";
    /**
     * onExit finishes the activity, then kills the process from a Timer thread 1000 ms later.
     */
    private UpdateChecker.UpdateListener updateListener = new UpdateChecker.UpdateListener() {
        @Override
        public void onExit() {
            finish();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 1000);

        }
    };

    private boolean checkOnResume = true;
    /**
     * Set by RESULT_RELAUNCH and consumed once by the next onResume.
     */
    private boolean relaunchOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through the base class override, so the layout is inflated into the system content
        // container beneath the footer and does not replace the whole window.
        setContentView(R.layout.activity_main);

        // The update check runs only when gesture-lock startup reports false.
        if (!GestureSettings.isGestureLockStartup(this)) {
            startCheckVersion();
         }

        permissionManager = new PermissionManager(this);

    }

    @Override
    public void onTabSelected(FragmentSysFooter.TabStack tabStack) {
        // A tab whose top page is AccountManageFragment loses that page before it is shown, so it
        // opens on the page below. For example, a stack [Home, AccountManage] shows Home. If
        // AccountManage was the only page, the stack becomes empty and showTab returns without
        // changing anything.
        if(tabStack.peek().getClass().equals(AccountManageFragment.class)){
            tabStack.pop();
        }
        showTab(tabStack,R.id.sys_content);
    }

    private void checkLowMemory(String content) {
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
         for (ActivityManager.RunningTaskInfo mRunningTaskInfo : runningTaskInfos) {

           Log.d("DEBUG","content = " + content);
           Log.d("DEBUG","mRunningTaskInfo.toString() = " + mRunningTaskInfo.toString());
           Log.d("DEBUG","mRunningTaskInfo.baseActivity.getClassName() = " + mRunningTaskInfo.baseActivity.getClassName());
            ActivityManager.MemoryInfo mMemoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mMemoryInfo);
            Log.d("DEBUG","mMemoryInfo.threshold = " + mMemoryInfo.threshold);
            Log.d("DEBUG","mMemoryInfo.availMem = " + mMemoryInfo.availMem);
             Log.d("DEBUG","mMemoryInfo.lowMemory = " + mMemoryInfo.lowMemory);
             if(mMemoryInfo.lowMemory){
                 finish();
                 am.killBackgroundProcesses("com.tortatix.arc.securitytoken");
             }
        }

    }
    /**
     * The checker is created lazily once and reused by later retries, such as RESULT_RETRY_CHECK.
     */
    private void startCheckVersion() {
        Log.d(LOG_TAG, "startCheckVersion: ");
        if (updateChecker == null) {
            updateChecker = new UpdateChecker(this, updateListener);
        }
        updateChecker.checkUpdate(false);
     }


    public InstallCallback pendingInstallCallback;

    /**
     * From Android O on, the callback runs at once if installs from this app are already allowed.
     * Otherwise permission request code 3 is sent, and its answer arrives in
     * onRequestPermissionsResult. Below O the callback always runs at once.
     */
    public void requestInstallPermission(InstallCallback callback) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls()) {
                callback.onAllowed();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.REQUEST_INSTALL_PACKAGES"}, 3);
            }
        }else {
            callback.onAllowed();
        }
        // Stored in every branch, so a later code-3 grant calls it again even if it already ran
        // here.
        pendingInstallCallback = callback;
    }

    public void requestStoragePermission(final InstallCallback callback) {
        // Three rationale messages and one permission are handed to PermissionManager under
        // request code 2.
        String rationals[] = new String[]{"扫描下载文件将使用到以下权限，请在后续的弹框中授权",
                "以下权限未授权，请重新授权", "权限获取失败，如果您希望使用下载功能，请到“设置”中打开以下权限"};
        LinkedHashMap<String,String> permissions = new LinkedHashMap<String,String>();
        permissions.put("android.permission.WRITE_EXTERNAL_STORAGE","写外部储存");
        permissionManager.requestPermissions(2, rationals,permissions,
                new PermissionManager.PermissionCallback() {

                    @Override
                    public void onPermissionResult(int requestCode,
                                                   List<String> permissionGranted, List<String> permissionToAsk, List<String> permissionDenied) {
                        // onAllowed runs only when write storage is in the granted list. Being in
                        // the to-ask or denied list leads to onDenied.
                        if (permissionGranted.contains("android.permission.WRITE_EXTERNAL_STORAGE") ) {
                            callback.onAllowed();
                        } else {
                            callback.onDenied();
                        }
                    }
                });

    }

    public void requestPermissionsWithRationale(int requestCode, String[] rationals,
                                                LinkedHashMap<String,String> permissions, PermissionManager.PermissionCallback callback) {
        permissionManager.requestPermissions(requestCode, rationals, permissions, callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
         GestureSettings.isGestureLockStartup(this);
         // The flag is cleared before relaunch, so the new instance does not restart again.
         if(relaunchOnResume) {
            relaunchOnResume = false;
             relaunch();
         }
    }

    /**
     * Reuses the current intent, so the new instance starts with the same action and extras.
     */
    private void relaunch() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        checkOnResume = true;
     }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled. Other codes and unmatched results fall through without
        // effect.
        if (requestCode == 0) {
            switch (resultCode) {
                case RESULT_STAY:
                    break;
                case RESULT_RETRY_CHECK:
                    checkOnResume = false;
                    // Closes any install-permission dialog still shown before checking again.
                    if (updateDialog != null) {
                        updateDialog.dismiss();
                    }
                    startCheckVersion();
                    break;
                case RESULT_RELAUNCH:
                    relaunchOnResume = true;
                    break;
                case ActivityGestureVerify.RESULT_EXIT:
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        checkOnResume = false;
        // Every request code is forwarded so PermissionManager callbacks, such as the storage one
        // with code 2, still fire.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            // A grant with at least one result resumes the stored callback. A denial on API levels
            // above N_MR1 shows the install dialog instead.
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                if (pendingInstallCallback != null) {
                    pendingInstallCallback.onAllowed();
                }
            }else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                if (updateDialog == null) {
                    // The dialog is built once, so its force-update flag is fixed at first
                    // creation. It is false when no checker exists yet.
                    updateDialog = RequestInstallDialog.newInstance(updateChecker != null && updateChecker.isForceUpdate());
                }
                // Showing is skipped while finishing or when the dialog is already resumed, which
                // avoids showing it twice.
                if (!isFinishing() && !updateDialog.isResumed()) {
                    updateDialog.show(getSupportFragmentManager(), "requestInstall");
                }
            }
        }
    }

    /**
     * Outcome of a permission request, passed in by callers of requestInstallPermission and
     * requestStoragePermission.
     */
    public interface InstallCallback {
        void onAllowed();

        void onDenied();
    }

}
