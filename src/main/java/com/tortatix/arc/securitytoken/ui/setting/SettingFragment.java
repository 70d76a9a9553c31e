/*
 * Builds the settings page: after inflating its layout and injecting the annotated views, it wires
 * every row to one click handler and fills in the startup-lock state, the cached image size, the
 * app version and the last time sync. Clicks dispatch by view id to page navigation through the
 * hosting AbstractActivitySys, a dial intent, an update check, a server time correction or cache
 * clearing. Measuring and clearing the cache run off the main thread in the nested CacheTask,
 * which hands its result back once through a callback. onPause reports the time-correction request
 * finished and cancels any running update check.
 */
package com.tortatix.arc.securitytoken.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.core.TokenManager;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.MessageDao;
import com.tortatix.arc.securitytoken.util.AppPreferences;
import com.tortatix.arc.securitytoken.util.DownloadGuard;
import com.tortatix.arc.securitytoken.util.FileUtils;
import com.tortatix.arc.securitytoken.util.GestureSettings;
import com.tortatix.arc.securitytoken.util.StoragePaths;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.util.ToastUtils;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.RequestType;
import com.tortatix.arc.securitytoken.ui.common.FragmentWebView;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.update.UpdateChecker;
import com.tortatix.arc.securitytoken.view.SlipSwitch;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingFragment extends BaseSystemFragment implements View.OnClickListener {
    private static final Logger LOGGER = Logger.getLogger(SettingFragment.class.getCanonicalName());
    @ViewInject(value = R.id.clearCacheItem)
    private LinearLayout clearCacheLayout;
    @ViewInject(value = R.id.checkAppUpdateItem)
    private LinearLayout checkUpdateLayout;
    @ViewInject(value = R.id.helpInfoItem)
    private TextView helpInfoView;
    @ViewInject(value = R.id.contactServiceItem)
    private TextView contactServiceView;
    @ViewInject(value = R.id.aboutUsItem)
    private RelativeLayout aboutUsLayout;
    @ViewInject(value = R.id.cacheSizeTextView)
    private TextView cacheSizeView;
    @ViewInject(value = R.id.appVersionTextView)
    private TextView appVersionView;
    @ViewInject(value = R.id.timeCorrectTextView)
    private TextView timeCorrectView;
    @ViewInject(value = R.id.correctTimeLayoutItem)
    private RelativeLayout correctTimeLayout;
    @ViewInject(value = R.id.startUpLockLayoutItem)
    private RelativeLayout startUpLockLayout;
    @ViewInject(value = R.id.startUpLockTextView)
    private TextView startUpLockView;
    @ViewInject(value = R.id.settingWifiDownloadImageSlipSwitch)
    private SlipSwitch wifiImageSwitch;
    /**
     * Assigned only when checkUpdate starts a check, and kept so onPause can cancel it; it stays
     * null if no check was started on this page.
     */
    private UpdateChecker updateChecker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_setting, container, false);
        // Must come before initViews, which calls methods on the injected fields at once.
        ViewInjector.injectView(this, contentView);
        initViews();
        return contentView;
    }

    private void initViews() {
        startUpLockLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        helpInfoView.setOnClickListener(this);
        contactServiceView.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        correctTimeLayout.setOnClickListener(this);

        // The startup-lock row is offered only when TokenStorage reports a stored token; otherwise
        // it takes no layout space.
        if (TokenStorage.hasToken(getActivity())) {
            startUpLockLayout.setVisibility(View.VISIBLE);
        } else {
            startUpLockLayout.setVisibility(View.GONE);
        }

        updateStartUpText();

        // Returns at once; the size label is filled later by the task callback on the main thread.
        calculateCache();

        showAppVersion();

        showCorrectTime();

        initWifiSwitch();
    }

    private void updateStartUpText() {
        // getActivity() is null while the fragment is detached, and then the label is left
        // unchanged.
        if (getActivity() != null) {
            if (GestureSettings.isGestureLockStartup(getActivity())) {
                startUpLockView.setText(getString(R.string.start_up));
            } else {
                startUpLockView.setText(getString(R.string.no_start_up));
            }
        }
    }

    private void calculateCache() {
        new CacheTask(getActivity(), CacheTask.CacheTaskType.CALCULATE_CACHE_SIZE, new CacheTask.CacheCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object result) {
                // CALCULATE_CACHE_SIZE always yields a String: empty when the image folder
                // measures 0 bytes, which blanks the label, otherwise the formatted size.
                String cacheSize = (String) result;
                cacheSizeView.setText(cacheSize);
            }
        }).execute();
    }

    private void showAppVersion() {
        try {
            PackageManager manager = getActivity().getPackageManager();
            // Looks up this app's own package with no extra flags, so only basic fields such as
            // versionName are needed.
            PackageInfo info = manager.getPackageInfo(getActivity().getApplicationInfo().packageName, 0);
            String version = info.versionName;
            appVersionView.setText(getString(R.string.versionFormat, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showCorrectTime() {
        long lastSyncTime = TokenStorage.getLastSyncTime(getActivity());
        // A stored value of 0 means no sync was ever recorded; the label is not touched and only a
        // warning is logged.
        if (lastSyncTime != 0) {
            // Formats the millisecond timestamp to minute precision in the device's default time
            // zone.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(lastSyncTime));
            timeCorrectView.setText(getString(R.string.hasCorrect, time));
        } else {
            LOGGER.warn("can't correct time before!");
        }
    }

    private void initWifiSwitch() {
        // The switch starts from the stored preference; each later flip is saved at once and
        // confirmed by a toast matching the new state.
        wifiImageSwitch.setSwitchState(AppPreferences.isWifiLoadImageOpen(getActivity()));
        wifiImageSwitch.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {
            @Override
            public void onSwitchChanged(boolean isSwitchOn) {
                AppPreferences.setWifiLoadImageOpen(getActivity(), isSwitchOn);
                ToastManager.getInstance(getActivity()).showToast(isSwitchOn ? R.string.openWifiLoadImageTips : R.string.closeWifiLoadImageTips);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells NetController that the time-correction request type is finished when the page is
        // left.
        NetController.getInstance(getActivity()).onRequestFinished(RequestType.CORRECT_LOCAL_SAVED_TIME_WITH_SERVER);
        // Null when no update check was started on this page.
        if (updateChecker != null) {
            updateChecker.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Each row registered in initViews maps to one case; any other id falls through and is
        // ignored.
        switch (v.getId()) {
            case R.id.startUpLockLayoutItem:
                openStartUpLock();
                break;
            case R.id.clearCacheItem:
                clearCache();
                break;
            case R.id.checkAppUpdateItem:
                checkUpdate();
                break;
            case R.id.helpInfoItem:
                openHelp();
                break;
            case R.id.contactServiceItem:
                callService();
                break;
            case R.id.aboutUsItem:
                openAbout();
                break;
            case R.id.correctTimeLayoutItem:
                correctTime();
                break;
        }
    }

    private void openStartUpLock() {
        ((AbstractActivitySys) getActivity()).showPage(StartLockSettingFragment.class);
    }

    private void correctTime() {
        NetController.getInstance(getActivity()).correctLocalSavedTime(getActivity(), NetController.CancelType.CANCEL_REQUEST_AND_LOADING, new ApiRequest.ApiCallback<Long>() {
            @Override
            public void onSuccess(ApiResult<Long> result) {
                // The reply can arrive after the fragment is detached, when getActivity() returns
                // null; the result is then dropped.
                if (getActivity() != null) {
                    // Only code 0 applies the result; any other code reaching onSuccess changes
                    // nothing on screen.
                    if (result.getCode() == 0) {
                        long offset = result.getData();
                        // Saves the server-returned offset, then re-reads the sync label and asks
                        // TokenManager to refresh.
                        TokenStorage.saveTimeOffset(getActivity(), offset);
                        ToastManager.getInstance(getActivity()).showToast(R.string.timeCorrectSuccess);
                        showCorrectTime();
                        TokenManager.getInstance(getActivity()).refresh();
                    }
                }
            }

            @Override
            public void onFailure(ApiResult result) {
                if (getActivity() != null) {
                    ToastManager.getInstance(getActivity()).showNetError(result);
                }
            }
        });
    }

    private void openAbout() {
        ((AbstractActivitySys) getActivity()).showPage(AboutUsFragment.class);
    }

    private void callService() {
        // ACTION_VIEW with a tel: URI opens the dialer with the service number filled in rather
        // than placing the call.
        Intent dialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + getActivity().getString(R.string.serviceTel)));
        getActivity().startActivity(dialIntent);
    }

    private void openHelp() {
        Bundle bundle = new Bundle();
        // Opens the shared web view page in its help-list mode.
        bundle.putInt(FragmentWebView.KEY_TYPE, FragmentWebView.TYPE_HELP_LIST);
        ((AbstractActivitySys) getActivity()).showPage(FragmentWebView.class, bundle);
    }

    private void checkUpdate() {
        // DownloadGuard decides whether a check may run; if not, only a short network error toast
        // is shown.
        if (DownloadGuard.getInstance(getActivity()).canDownload()) {
            updateChecker = new UpdateChecker(getActivity(), new UpdateChecker.UpdateListener() {
                @Override
                public void onFinish() {
                    // When the checker finishes, the whole hosting activity is closed, not just
                    // this page.
                    getActivity().finish();
                }
            });
            updateChecker.checkUpdate(true);
        } else {
            ToastUtils.showShortToast(getActivity(), getString(R.string.net_error_tips));
        }
    }

    private void clearCache() {
        new CacheTask(getActivity(), CacheTask.CacheTaskType.CLEAR_CACHE, new CacheTask.CacheCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object result) {
                // CLEAR_CACHE always returns true, so every clear shows the success toast and
                // empties the size label.
                boolean deleteSuccess = (boolean) result;
                if (deleteSuccess) {
                    ToastManager.getInstance(getActivity()).showToast(R.string.clearCacheSuccessTips);
                    cacheSizeView.setText("");
                }
            }
        }).execute();
    }

    @Override
    public boolean isSysReady() {
        return true;
    }

    @Override
    public void onSysAction(AbstractActivitySys container, Bundle bundle) {
        super.onSysAction(container, bundle);
        // The settings page shows the host footer; StartLockSettingFragment hides it.
        container.setFooterVisible(true);
        // need_refresh is the key StartLockSettingFragment puts in its getSysExtras bundle; when
        // it arrives, the startup-lock text is re-read.
        if (bundle != null && bundle.getBoolean("need_refresh")) {
            updateStartUpText();
        }
    }

    /**
     * Runs one cache job per instance, chosen by taskType, and returns an Object whose type
     * depends on it: a String for size, a Boolean for clearing.
     */
    private static class CacheTask extends AsyncTask<Void, Void, Object> {
        enum CacheTaskType {
            CALCULATE_CACHE_SIZE,
            CLEAR_CACHE
        }

        interface CacheCallback {
            void onStart();

            void onResult(Object result);
        }

        private Context context;
        private CacheTaskType taskType;
        private CacheCallback callback;

        private CacheTask(Context context, CacheTaskType taskType, CacheCallback callback) {
            this.callback = callback;
            this.taskType = taskType;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The callback is optional; a null callback simply skips the start and result
            // notifications.
            if (callback != null) {
                callback.onStart();
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            if (taskType == CacheTaskType.CALCULATE_CACHE_SIZE) { //计算缓存
                // Sums the bytes of the image directory under StoragePaths.
                long size = FileUtils.getFolderSize(new File(StoragePaths.getImageDir(context)));
                return size == 0 ? "" : FileUtils.formatSize(size);
            } else if (taskType == CacheTaskType.CLEAR_CACHE) { //清除缓存
                // Clearing first calls MessageDao.cleanupRead and then deletes the image folder;
                // true is returned whatever the deletion removed.
                new MessageDao(this.context).cleanupRead();
                FileUtils.deleteRecursively(new File(StoragePaths.getImageDir(context)));
                return true;
            }
            // Reached only if taskType is null, since both enum values return above.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (callback != null) {
                callback.onResult(result);
                // Dropping the callback after delivery makes each task report at most once and
                // releases the listener it captured.
                callback = null;
            }
        }
    }
}
