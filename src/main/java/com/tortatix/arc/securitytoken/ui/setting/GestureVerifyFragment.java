/*
 * Checks a drawn gesture against the stored gesture key and then acts on verifyTodoWhat. Mode 1
 * opens the edit page and removes this one, mode 0 asks to delete the gesture settings, and mode 2
 * tells the verify activity that verification passed. verifyTodoWhat must be set by onSysAction or
 * onVerifyPrepared before onCreateView, because initViews reads it. Failed tries are counted in
 * GestureSettings, along with the time of the first failure and the time drawing was locked, so
 * the limit and the five-minute countdown carry over when the view is rebuilt. The forgot link
 * leads to the account-based reset page.
 */
package com.tortatix.arc.securitytoken.ui.setting;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.constants.Constants;
import com.tortatix.arc.securitytoken.util.CancellableCountdownTimer;
import com.tortatix.arc.securitytoken.util.GestureSettings;
import com.tortatix.arc.securitytoken.util.KeyboardUtils;
import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.ui.common.ActivityGestureVerify;
import com.tortatix.arc.securitytoken.ui.gesture.GestureContentView;
import com.tortatix.arc.securitytoken.ui.gesture.GestureDrawline;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.view.SecurityTokenDialog;
import com.tortatix.arc.securitytoken.view.SysTitleLayout;

/**
 * 验证手势密码的Fragment
 */
public class GestureVerifyFragment extends BaseSystemFragment implements View.OnClickListener,
        ActivityGestureVerify.GestureVerifyCallback {

    @ViewInject(value=R.id.systitle)
    private SysTitleLayout titleLayout;

    @ViewInject(value=R.id.gesture_tip_imageview)
    private ImageView gestureTipImage;

    @ViewInject(value=R.id.text_set_gesture)
    private TextView setGestureText;

    @ViewInject(value=R.id.text_tip)
    private TextView tipText;

    @ViewInject(value=R.id.gesture_container)
    private FrameLayout gestureContainer;

    @ViewInject(value=R.id.forget_gesture_textview)
    private TextView forgetGestureText;

    /**
     * Kept so that onDetach can dismiss whichever dialog, reset or delete, was shown last.
     */
    private SecurityTokenDialog tokenDialog;

    /**
     * 手势密码
     */
    private GestureContentView gestureContentView;

    /**
     * Stays 0, the delete mode, if no extras ever arrive, and becomes -1 if extras lack the key;
     * -1 matches no case in handleVerifySuccess.
     */
    private int verifyTodoWhat;

    /**
     * 输入密码的剩余机会数
     */
    private int remainingTimes = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gesture_edit, container,
                false);
        ViewInjector.injectView(this, view);

        initViews();
        hideKeyboard();
        // The order matters: initViews builds gestureContentView and loads remainingTimes, and
        // checkLockState may then disable drawing or refill the count.
        checkLockState();
        return view;
    }

    private void hideKeyboard() {
        if(getActivity()!=null) {
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    private void initViews() {

        // A loaded count that differs from MAX_RETRY_COUNT means there were failures within the
        // last twenty minutes, so the hint is shown at once.
        remainingTimes = loadRemainingTimes();
        if (remainingTimes != Constants.MAX_RETRY_COUNT) {
            showRemainingTimes();
        }

        gestureTipImage.setVisibility(View.GONE);

        // Mode 2 is run inside ActivityGestureVerify, so the title bar is hidden and the plain
        // prompt is used; the other modes show the title and ask for the old gesture.
        if (verifyTodoWhat == 2) {
            titleLayout.setVisibility(View.GONE);
            setGestureText.setText(getString(R.string.setting_gesture_password));
        } else {
            titleLayout.setVisibility(View.VISIBLE);
            setGestureText.setText(getString(R.string.setting_old_gesture_password));
        }
        titleLayout.setTitleText(getString(R.string.gesture_verify));

        forgetGestureText.setVisibility(View.VISIBLE);
        // setFlags replaces every paint flag with UNDERLINE_TEXT_FLAG alone.
        forgetGestureText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgetGestureText.setOnClickListener(this);

        setGestureText.setLayoutParams(this.createCenteredParams());
        // Given true and the stored gesture key; the view reports each result through
        // onPasswordCorrect or onPasswordWrong.
        gestureContentView = new GestureContentView(getActivity(), true,
                GestureSettings.getGestureKey(getActivity()),
                new GestureDrawline.GestureListener() {

                    // On a match, the stored try count goes back to MAX_RETRY_COUNT before the
                    // mode's action runs, so a later visit starts with all tries.
                    @Override
                    public void onPasswordCorrect() {
                        /**
                         * 输入正确
                         */
                        GestureSettings.setGestureTryTimes(getActivity(), Constants.MAX_RETRY_COUNT);
                        gestureContentView.clearDrawlineState(0L);
                        handleVerifySuccess();
                    }

                    @Override
                    public void onPasswordWrong() {
                        /**
                         * 输入密码错误
                         */
                        gestureContentView.clearDrawlineState(1300L);
                        tipText.setVisibility(View.VISIBLE);
                        // The stored count is written as remainingTimes - 1 before the in-memory
                        // value drops, so storage sits one below the number shown. With
                        // MAX_RETRY_COUNT at 4, failures store 3, 2, 1, 0 and then -1, while the
                        // hint shows 4, 3 and 2, then the four-mistakes message, and the fifth
                        // failure locks.
                        GestureSettings
                                .setGestureTryTimes(getActivity(), remainingTimes - 1);
                        // Only the first failure from a full count stamps the error time, and
                        // loadRemainingTimes measures its twenty-minute window from that stamp.
                        if (remainingTimes == Constants.MAX_RETRY_COUNT)
                            GestureSettings
                                    .setGestureErrorTime(getActivity(), "" + System.currentTimeMillis());

                        if (remainingTimes > 1) {
                            tipText.setText(String.format(
                                    getString(R.string.left_times_to_try), ""
                                            + (remainingTimes--)));
                        } else if (remainingTimes == 1) {
                            tipText.setText(getString(R.string.have_mistaked_four_times));
                            remainingTimes--;
                        } else {
                            // When no tries are left, drawing is disabled and the lock start time
                            // is stored; getLockRemainingMillis reads it so the countdown can
                            // resume if the view is rebuilt.
                            gestureContentView.clearDrawlineState(1300L);
                            gestureContentView.setDrawEnable(false);
                            GestureSettings.setGestureLockTime(getActivity(),
                                    "" + System.currentTimeMillis());
                            // Ticks every 1000 ms over FIVE_MINUTES_MILLIS. Once the fragment has
                            // no activity, the next tick cancels the timer instead of touching
                            // views.
                            new CancellableCountdownTimer(Constants.FIVE_MINUTES_MILLIS, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    if (getActivity() != null) {
                                        tipText.setText(String
                                                .format(getString(R.string.have_a_rest),formatRemainingTime((int)millisUntilFinished)));
                                    } else {
                                        this.cancel();
                                    }
                                }

                                // After the rest period, resetLock refills the count and
                                // re-enables drawing, provided the fragment still has an activity.
                                @Override
                                public void onFinish() {
                                    if (getActivity() != null)
                                        resetLock();
                                }
                            }.start();
                        }

                    }

                    @Override
                    public void onGestureDrawn(String inputPasswd) {}
                });

        gestureContentView.setParentView(gestureContainer);
    }

    /**
     * 显示剩余的尝试次数
     */
    private void showRemainingTimes() {
        // Shows remainingTimes + 1 because the stored value is one below the count shown after a
        // failure, so a stored 2 shows 3. At 0 the four-mistakes message is shown; below 0 only
        // the visibility changes.
        tipText.setVisibility(View.VISIBLE);
        if (remainingTimes >= 1) {
            tipText.setText(String.format(getString(R.string.left_times_to_try), "" + (this.remainingTimes + 1)));
        } else if (remainingTimes == 0) {
            tipText.setText(getString(R.string.have_mistaked_four_times));
        }
    }

    /**
     * Wrap-content params, centred horizontally with no top margin. They replace the prompt's own
     * layout params, so its parent must be a RelativeLayout.
     */
    private RelativeLayout.LayoutParams createCenteredParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 0;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        return params;
    }

    /**
     * 处理校验成功之后的事件
     */
    private void handleVerifySuccess() {
        // Mode 1 needs an AbstractActivitySys host and mode 2 an ActivityGestureVerify host,
        // because of the casts below.
        switch (verifyTodoWhat) {
            case 1:  // 验证，并修改手势
                ((AbstractActivitySys)getActivity()).showPage(GestureEditFragment.class);
                ((AbstractActivitySys)getActivity()).removePage(this);
                break;
            case 0:  // 验证，并删除手势密码
                showDeleteDialog();
                break;
            case 2:
                ((ActivityGestureVerify)getActivity()).finishVerified();
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_gesture_textview:
                showResetDialog();
                break;
            default:
                break;
        }
    }

    private void showResetDialog() {
        // Disabled while the dialog is open so a second tap cannot open another one; either dialog
        // button enables the link again.
        forgetGestureText.setEnabled(false);
        tokenDialog = SecurityTokenDialog.newInstance(getString(R.string.tip),
                getString(R.string.reset_gesture_need_to_verify),
                SecurityTokenDialog.TypeOfDialog.TypeOfTwoBtnsDialog);
        tokenDialog.setOnDialogClickListener(new SecurityTokenDialog.OnDialogClickListener() {

            @Override
            public void onConfirm() {
                forgetGestureText.setEnabled(true);
                if (getActivity() != null) {
                    // 向ResetGestureFragment传入verfiyTodoWhat
                    if (verifyTodoWhat == 2) {
                        // Mode 2 passes verifyTodoWhat on through the verify activity so the reset
                        // page keeps the same mode; the other modes open the reset page through
                        // showPage without extras.
                        Bundle extras = new Bundle();
                        extras.putInt("verify_gesture_todo_what", verifyTodoWhat);
                        ((ActivityGestureVerify)getActivity()).startFragment(ResetGestureFragment.class, extras);
                    } else {
                        ((AbstractActivitySys)getActivity())
                                .showPage(ResetGestureFragment.class);
                    }
                }
            }

            @Override
            public void onCancel() {
                forgetGestureText.setEnabled(true);
            }
        });
        // Not cancelable, so only the two buttons close the dialog and each of them enables the
        // link again.
        tokenDialog.setCancelable(false);
        tokenDialog.show(getActivity().getFragmentManager(), "VerifyAccount");
    }

    /**
     * 验证成功之后，删除手势密码
     */
    private void showDeleteDialog() {
        tokenDialog =
                SecurityTokenDialog.newInstance(getString(R.string.tip),
                        getString(R.string.be_sure_to_delete_gesture),
                        SecurityTokenDialog.TypeOfDialog.TypeOfTwoBtnsDialog);
        tokenDialog.setOnDialogClickListener(new SecurityTokenDialog.OnDialogClickListener() {

            @Override
            public void onConfirm() {
                if (getActivity() != null) {
                    // Confirm wipes all gesture settings and goes back. Cancel keeps the settings
                    // and leaves the user on this page with verification already passed.
                    GestureSettings.resetGestureSettings(getActivity());
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onCancel() {
            }
        });

        tokenDialog.setCancelable(false);
        tokenDialog.show(getActivity().getFragmentManager(), "DeleteGesture");
    }

    /**
     * Turns milliseconds into minutes and seconds with a leading 0 on the minutes. For 125000,
     * that is 125 seconds, minute part "02" and seconds 5 padded to "05", giving "02:05"; zero or
     * less gives "0:00".
     */
    private String formatRemainingTime(int millisUntilFinished) {
        if (millisUntilFinished <= 0 )
            return "0:00";
        else {
            int seconds = millisUntilFinished / 1000;
            String minuteStr = "0" + seconds / 60;
            int s = seconds % 60;
            if (s >= 10)
                return minuteStr + ":" + s;
            else
                return minuteStr + ":0" + s;
        }
    }

    /**
     * 获得密码锁剩余的时间
     *
     * @return 密码锁剩余的时间
     */
    private int getLockRemainingMillis() {
        String strLockTime = GestureSettings.getGestureLockTime(getActivity());

        // No stored lock time counts as no lock and returns the full FIVE_MINUTES_MILLIS, which
        // checkLockState treats as unlocked because it tests for strictly less.
        if (StringUtils.isEmpty(strLockTime)) {
            return Constants.FIVE_MINUTES_MILLIS;
        }
        Long lockTime = Long.parseLong(strLockTime);
        // Milliseconds since the lock started. Within five minutes the rest is returned, so a lock
        // set 60000 ms ago gives FIVE_MINUTES_MILLIS - 60000; after that the full value again
        // means unlocked.
        int passLockTime = (int) (System.currentTimeMillis() - lockTime);

        return passLockTime <= Constants.FIVE_MINUTES_MILLIS ? Constants.FIVE_MINUTES_MILLIS
                - passLockTime
                : Constants.FIVE_MINUTES_MILLIS;
    }

    /**
     * 检查密码锁的状态
     */
    private void checkLockState() {

        // Less than the full value means a lock began under five minutes ago, so the countdown
        // resumes from what is left and drawing stays disabled until it ends.
        if (getLockRemainingMillis() < Constants.FIVE_MINUTES_MILLIS) {
            tipText.setVisibility(View.VISIBLE);
            new CancellableCountdownTimer(getLockRemainingMillis(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (getActivity() != null) {
                        tipText.setText(String
                                .format(getString(R.string.have_a_rest),formatRemainingTime((int)millisUntilFinished)));
                    } else {
                        this.cancel();
                    }
                }

                @Override
                public void onFinish() {
                    if (getActivity() != null)
                        resetLock();
                }
            }.start();

            gestureContentView.setDrawEnable(false);
        } else {

            // With no active lock, a stored count of -1 is left over from a lock that has since
            // expired, so the count is refilled.
            if (GestureSettings.getGestureTryTimes(getActivity()) == -1) {
                resetLock();
            }
        }
    }

    /**
     * 重设密码锁
     */
    private void resetLock() {
        // Both the in-memory and the stored counts go back to MAX_RETRY_COUNT; the error time is
        // left as it is.
        remainingTimes = Constants.MAX_RETRY_COUNT;
        GestureSettings.setGestureTryTimes(getActivity(), Constants.MAX_RETRY_COUNT);
        tipText.setVisibility(View.INVISIBLE);
        gestureContentView.setDrawEnable(true);
    }

    /**
     * 获取剩余的尝试次数,超过20分钟则重置为4次
     *
     * @return 剩余的尝试手势密码的次数
     */
    private int loadRemainingTimes() {
        // An empty error time, or one older than TWENTY_MINUTES_MILLIS, gives the full count
        // without writing it back; otherwise the stored count is returned as it is.
        String strErrorTime = GestureSettings.getGestureErrorTime(getActivity());

        if (strErrorTime.equals("")) {
            return Constants.MAX_RETRY_COUNT;
        }

        Long errorTime = Long.parseLong(strErrorTime);
        long passwordTimeRemained = System.currentTimeMillis() - errorTime;
        if (passwordTimeRemained > Constants.TWENTY_MINUTES_MILLIS) {
            return Constants.MAX_RETRY_COUNT;
        }

        return GestureSettings.getGestureTryTimes(getActivity());
    }

    @Override
    public void onSysAction(AbstractActivitySys mainActivity, Bundle extras) {
        super.onSysAction(mainActivity, extras);
        mainActivity.setFooterVisible(false);
        hideKeyboard();

        if (extras != null) {
            // A missing key gives -1; with null extras, the earlier value is kept.
            verifyTodoWhat = extras.getInt("verify_gesture_todo_what", -1);
        }
    }

    @Override
    public Bundle getSysExtras() {
        Bundle bundle = null;

        // Only the delete mode asks the caller to refresh; the other modes return whatever the
        // base class provides.
        if (verifyTodoWhat == 0) {
            bundle = new Bundle();
            bundle.putBoolean("need_refresh", true);
        } else {
            bundle = super.getSysExtras();
        }

        return bundle;
    }

    @Override
    public void onVerifyPrepared(ActivityGestureVerify context, Bundle extras) {
        // The counterpart of onSysAction when ActivityGestureVerify hosts this page; it reads the
        // same extras key.
        hideKeyboard();
        if (extras != null) {
            verifyTodoWhat = extras.getInt("verify_gesture_todo_what", -1);
        }
    }

    @Override
    public Bundle provideBundle(ActivityGestureVerify context) {
        // Hands no bundle back to the verify activity.
        return null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismisses a reset or delete dialog that is still showing, because its callbacks use this
        // fragment's activity and views.
        if (tokenDialog != null && tokenDialog.isVisible())
            tokenDialog.dismiss();

    }
}
