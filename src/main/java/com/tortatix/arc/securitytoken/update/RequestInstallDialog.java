/*
 * Shows a dialog asking the user to allow this app to install packages, with a button that opens
 * the system's unknown-app-sources settings. When the user comes back, on API 26 and up it asks
 * the package manager whether installs may now be requested. If so, it dismisses itself and calls
 * ActivityMain's pendingInstallCallback.onAllowed; otherwise it stays open. In forced mode the
 * dialog cannot be cancelled and the back key is swallowed.
 */
package com.tortatix.arc.securitytoken.update;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.ui.system.ActivityMain;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;

public class RequestInstallDialog extends DialogFragment {
    /**
     * Request code sent with the settings intent and checked in onActivityResult; results with
     * other request codes are ignored.
     */
    public static final int REQUEST_CODE_INSTALL = 1000;

    @ViewInject(R.id.to_setting)
    private Button settingButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final boolean isForceUpgrade = getArguments().getBoolean("isForceUpgrade");
        Log.d("SecurityToken", "onCreateDialog: " + isForceUpgrade);
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setCancelable(!isForceUpgrade);
        if (isForceUpgrade) {
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    Log.d("SecurityToken", "onKey: " + keyCode);
                    // Returning true consumes BACK; every other key returns false and is handled
                    // normally.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }

        return dialog;
    }

    /**
     * 创建实例
     *
     * @param isForceUpgrade 是否强制升级，强制时对话框不可取消
     * @return 对话框实例
     */
    public static RequestInstallDialog newInstance(boolean isForceUpgrade) {
        RequestInstallDialog dialog = new RequestInstallDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isForceUpgrade", isForceUpgrade);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.request_install_dialog_fragment, null);
        // Injection fills settingButton from the inflated view and must run before bindClick uses
        // it.
        ViewInjector.injectView(this, v);
        bindClick();
        return v;
    }

    /**
     *  Dialog监听器
     */
    private void bindClick() {

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_INSTALL);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // canRequestPackageInstalls exists only from API 26, so on older versions returning from
        // settings does nothing.
        if (requestCode == REQUEST_CODE_INSTALL && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = getActivity().getPackageManager().canRequestPackageInstalls();
            Log.d("SecurityToken", "onActivityResult: canRequestPackageInstalls = " + canInstall);
            if (!canInstall) {
                return;
            }
            // Dismissed before the callback; the callback is skipped if the activity is gone or
            // has no pending callback.
            dismiss();
            //跳转到安装APK流程
            ActivityMain activityMain = (ActivityMain) getActivity();
            if (activityMain != null && activityMain.pendingInstallCallback != null) {
                activityMain.pendingInstallCallback.onAllowed();
            }
        }
    }
}
