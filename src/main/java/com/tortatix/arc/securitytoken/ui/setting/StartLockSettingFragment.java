/*
 * Lets the user manage the startup gesture lock: when GestureSettings reports it enabled at
 * startup, the change and delete rows are shown, otherwise only the create row. Create opens
 * GestureEditFragment directly, while delete and change both open GestureVerifyFragment with an
 * int under verify_gesture_todo_what selecting the mode. The page hides the host footer,
 * re-evaluates its rows when extras carrying need_refresh arrive, and itself exports need_refresh
 * true through getSysExtras, the key SettingFragment checks before updating its startup-lock text.
 */
package com.tortatix.arc.securitytoken.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.util.GestureSettings;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;

public class StartLockSettingFragment extends BaseSystemFragment implements View.OnClickListener {
    private static final Logger LOGGER = Logger.getLogger(StartLockSettingFragment.class.getCanonicalName());

    /**
     * Filled by ViewInjector.injectView from fragment_start_lock_setting; initViews uses them
     * right after.
     */
    @ViewInject(value = R.id.createStartLockLayoutItem)
    private LinearLayout createLockLayout;
    @ViewInject(value = R.id.deleteStartLockLayoutItem)
    private LinearLayout deleteLockLayout;
    @ViewInject(value = R.id.updateStartLockLayoutItem)
    private LinearLayout updateLockLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_start_lock_setting, container, false);
        ViewInjector.injectView(this, contentView);
        initViews();
        return contentView;
    }

    private void initViews() {
        createLockLayout.setOnClickListener(this);
        deleteLockLayout.setOnClickListener(this);
        updateLockLayout.setOnClickListener(this);

        updateLayoutVisibility();
    }

    /**
     * The create row and the delete/change pair are mutually exclusive, so exactly one set is
     * visible for the current startup setting.
     */
    private void updateLayoutVisibility() {
        if (GestureSettings.isGestureLockStartup(getActivity())) {
            createLockLayout.setVisibility(View.GONE);
            deleteLockLayout.setVisibility(View.VISIBLE);
            updateLockLayout.setVisibility(View.VISIBLE);
        } else {
            createLockLayout.setVisibility(View.VISIBLE);
            deleteLockLayout.setVisibility(View.GONE);
            updateLockLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.createStartLockLayoutItem:
                openCreateLock();
                break;
            case R.id.deleteStartLockLayoutItem:
                openDeleteLock();
                break;
            case R.id.updateStartLockLayoutItem:
                openUpdateLock();
                break;
        }
    }

    private void openCreateLock() {
        ((AbstractActivitySys) getActivity()).showPage(GestureEditFragment.class);
    }

    private void openDeleteLock() {
        Bundle bundle = new Bundle();
        bundle.putInt("verify_gesture_todo_what", 0); //删除
        ((AbstractActivitySys) getActivity()).showPage(GestureVerifyFragment.class, bundle);
    }

    private void openUpdateLock() {
        Bundle bundle = new Bundle();
        // Same key as openDeleteLock; 1 here instead of 0 selects the other mode, and both go
        // through verification first.
        bundle.putInt("verify_gesture_todo_what", 1); //修改
        ((AbstractActivitySys) getActivity()).showPage(GestureVerifyFragment.class, bundle);
    }

    @Override
    public boolean isSysReady() {
        return true;
    }

    @Override
    public void onSysAction(AbstractActivitySys container, Bundle bundle) {
        super.onSysAction(container, bundle);
        container.setFooterVisible(false);
        // Rows are recomputed only when the incoming bundle asks for it; a null bundle leaves them
        // as they are.
        if (bundle != null && bundle.getBoolean("need_refresh")){
            updateLayoutVisibility();
        }
    }

    @Override
    public Bundle getSysExtras() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("need_refresh", true);
        return bundle;
    }
}
