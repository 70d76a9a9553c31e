/*
 * Shows how long a locked account stays locked and counts that time down, with a button leading to
 * the unlock verification page. onSysAction reads the account from the arguments under
 * "key_account"; initViews dereferences it, so it must be set before the view is created.
 * startCountDown works out the remaining time from the account's lock start and duration against
 * TokenStorage's elapsed time and runs a CountdownTimer whose ticks refresh the label. When the
 * timer finishes, the lock is cleared on the account and saved through AccountDao on a background
 * task.
 */
package com.tortatix.arc.securitytoken.ui.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.util.CountdownTimer;
import com.tortatix.arc.securitytoken.util.KeyboardUtils;
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.util.ToastManager;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;

import java.util.concurrent.TimeUnit;

public class AccountLockFragment extends BaseSystemFragment
        implements View.OnClickListener, CountdownTimer.CountdownListener {
    @ViewInject(value = R.id.accountLockTipsTextView)
    private TextView lockTipsView;
    @ViewInject(value = R.id.accountLockCountDownTimeTextView)
    private TextView countDownView;
    @ViewInject(value = R.id.unLockAccountButton)
    private Button unlockButton;

    private Account account;

    private CountdownTimer countDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_account_lock_time,
                null);
        // Fills the @ViewInject fields from contentView; initViews uses them, so it must run after
        // this call.
        ViewInjector.injectView(this, contentView);
        initViews();
        return contentView;

    }

    @Override
    public void onSysAction(AbstractActivitySys activity, Bundle args) {
        super.onSysAction(activity, args);
        activity.setFooterVisible(true);
        if (null != args) {
            // Without args, account stays at its previous value.
            account = args.getParcelable("key_account");
        }
        if (getActivity() != null) {
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    private void initViews() {
        unlockButton.setOnClickListener(this);
        String lockTips = String.format(getString(R.string.accountLockTips_format), StringUtils.maskSecret(account.getUserName()));
        lockTipsView.setText(lockTips);
        startCountDown();
    }

    private void startCountDown() {
        long lockStartTime = account.getLockStartTime();
        long currentTimeMillis = TokenStorage.getElapsedTime(getActivity());
        long lockDuration = account.getLockDurationInSeconds();
        // Remaining milliseconds = start + duration - now; for example a start of 1,000,000 ms, a
        // 3,600 s lock and a current time of 1,600,000 ms leave 3,000,000 ms, which the next line
        // turns into 3,000 s.
        long leftLockTimeInMill = (lockStartTime + lockDuration * 1000) - currentTimeMillis;
        Log.d("AccountLock", "lockStartTime=" + lockStartTime + ";leftLockTimeInMill=" + leftLockTimeInMill + "; currentTimeMillis=" + currentTimeMillis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(leftLockTimeInMill);
        countDownView.setText(formatCountDown(seconds));
        // Cancelling an earlier timer keeps two timers from driving the same label.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The remaining seconds are passed along with 60, one minute expressed in seconds.
        countDownTimer = new CountdownTimer(this, TimeUnit.MILLISECONDS.toSeconds(leftLockTimeInMill), TimeUnit.MINUTES.toSeconds(1));
        countDownTimer.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.unLockAccountButton) {
            openUnlockPage();
        }
    }

    private void openUnlockPage() {
        Bundle args = new Bundle();
        args.putParcelable("key_account", account);
        ((AbstractActivitySys) getActivity()).showPage(AccountUnlockVerifyFragment.class, args);
    }

    @Override
    public void onTick(long seconds) {
        // Once the fragment is detached the views are not touched; the timer is stopped instead.
        if (getActivity() != null) {
            countDownView.setText(formatCountDown(seconds));
        } else {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onFinish() {
        if (getActivity() != null) {
            // Clears the lock on the in-memory account first, because resetAccountLock writes that
            // same object to the database.
            account.setLockState(false, 0, 0);
            resetAccountLock();
            countDownView.setText(formatCountDown(0));
            // The lock has already expired, so the unlock page is no longer reachable from here.
            unlockButton.setEnabled(false);
            ToastManager.getInstance(getActivity())
                    .showToast(R.string.accountAutoUnLockByTimeTips);
        } else {
            countDownTimer.cancel();
        }
    }

    /**
     * Splits seconds into days, hours and whole minutes, dropping leftover seconds: 93,784 s gives
     * 1 day (86,400), then 7,384 s gives 2 hours (7,200), then 184 s gives 3 minutes.
     */
    public String formatCountDown(long countDownSeconds) {
        long totalDays = TimeUnit.SECONDS.toDays(countDownSeconds);
        long reminderHourSeconds = countDownSeconds - TimeUnit.DAYS.toSeconds(totalDays);
        long totalHours = TimeUnit.SECONDS.toHours(reminderHourSeconds);
        long remindreMinuteSeconds = reminderHourSeconds - TimeUnit.HOURS.toSeconds(totalHours);
        long totalMinuts = TimeUnit.SECONDS.toMinutes(remindreMinuteSeconds);
        // TimeUnit truncates toward zero, so a negative remaining time (lock already past) gives
        // zero or negative parts; clamping shows it as 0 days, 0 hours, 0 minutes.
        totalDays = Math.max(0, totalDays);
        totalHours = Math.max(0, totalHours);
        totalMinuts = Math.max(0, totalMinuts);
        String countDownTime = String.format(getString(R.string.countDownTime_format), totalDays,
                totalHours, totalMinuts);
        return countDownTime;
    }

    private void resetAccountLock() {
        if (getActivity() != null) {
            // The DAO is created on the calling thread, while update and release run in the
            // background, with release following the write.
            final AccountDao dao = new AccountDao(getActivity());
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    return reset(params);
                }

                protected Void reset(Void... params) {
                    dao.update(account);
                    dao.release();
                    return null;
                }

            }.execute();
        }
    }
}
