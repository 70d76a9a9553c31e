/*
 * Lets the user create a new gesture password by drawing it twice. The drawing view is built with
 * false and an empty key, and its correct and wrong callbacks are empty, so all work happens in
 * onGestureDrawn. The first valid drawing is held in memory, and the second must match it. On a
 * match, the gesture is encoded and stored as the gesture key, the startup lock is switched on and
 * the activity goes back. Drawings shorter than four characters are rejected before either step
 * and do not advance the flow.
 */
package com.tortatix.arc.securitytoken.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.util.GestureSettings;
import com.tortatix.arc.securitytoken.util.PasswordEncoder;
import com.tortatix.arc.securitytoken.util.ToastUtils;
import com.tortatix.arc.securitytoken.util.ViewInject;
import com.tortatix.arc.securitytoken.util.ViewInjector;
import com.tortatix.arc.securitytoken.ui.gesture.GestureContentView;
import com.tortatix.arc.securitytoken.ui.gesture.GestureDrawline;
import com.tortatix.arc.securitytoken.ui.system.AbstractActivitySys;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.view.SysTitleLayout;

public class GestureEditFragment extends BaseSystemFragment {

    @ViewInject(value=R.id.systitle)
    private SysTitleLayout titleLayout;

    @ViewInject(value=R.id.text_set_gesture)
    private TextView setGestureText;

    @ViewInject(value=R.id.text_tip)
    private TextView tipText;

    @ViewInject(value=R.id.gesture_container)
    private FrameLayout gestureContainer;

    @ViewInject(value=R.id.forget_gesture_textview)
    private TextView forgetGestureText;

    private GestureContentView gestureContentView;

    /**
     * Stays true until the first valid drawing is accepted; onGestureDrawn uses it to choose
     * between recording the gesture and confirming it.
     */
    private boolean isFirstInput = true;  // 第一次输入

    /**
     * Holds the first drawing unencoded; it is only compared with the confirmation drawing.
     */
    private String firstPassword = null;  // 第一次输入的密码

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gesture_edit, container, false);
        ViewInjector.injectView(this, view);
        initViews();

        return view;
    }

    private void initViews() {
        titleLayout.setTitleText(getString(R.string.create_start_up_lock));
        forgetGestureText.setVisibility(View.GONE);
        setGestureText.setText(getString(R.string.setting_gesture_password));

        // Called once for each completed drawing, with the gesture passed as a string.
        gestureContentView = new GestureContentView(getActivity(), false, "", new GestureDrawline.GestureListener() {

            @Override
            public void onPasswordCorrect() {}

            @Override
            public void onPasswordWrong() {}

            @Override
            public void onGestureDrawn(String inputPasswd) {

                // Clears any earlier hint first, so a "different from the first time" message does
                // not outlive a new attempt.
                tipText.setText("");

                if (!isValidGesture(inputPasswd)) {
                    tipText.setText(getString(R.string.at_least_four_point));

                    // Clears the drawing straight away so the user can redraw. The early return
                    // leaves isFirstInput untouched, so a too-short first attempt does not count
                    // as the first input.
                    gestureContentView.clearDrawlineState(0L);
                    return;
                }

                if (isFirstInput) {
                    // first input
                    firstPassword = inputPasswd;

                    gestureContentView.clearDrawlineState(0L);

                    setGestureText.setText(getString(R.string.setting_gesture_password_again));
                } else {
                    // second input
                    if (inputPasswd.equals(firstPassword)) {
                        // The key is saved and the startup lock enabled before onBackPressed
                        // leaves the page.
                        saveGesture(inputPasswd);
                        ToastUtils.showShortToast(getActivity(), getString(R.string.set_successfully));
                        gestureContentView.clearDrawlineState(0L);

                        getActivity().onBackPressed();
                    } else {
                        tipText.setText(getString(R.string.is_different_with_the_first_time));

                        gestureContentView.clearDrawlineState(1300L);
                    }
                }

                // Reached by every valid drawing, so after the first one, each later drawing is
                // treated as a confirmation.
                isFirstInput = false;
            }

        });

        gestureContentView.setParentView(gestureContainer);
    }

    private void saveGesture(String gesture) {
        // Only the encoded form is persisted, and the lock-at-startup flag is switched on along
        // with it.
        String encodedGesture = PasswordEncoder.encode(gesture);
        GestureSettings.setGestureKey(getActivity(), encodedGesture);
        GestureSettings.setGestureLockStartup(getActivity(), true);
    }

    private boolean isValidGesture(String gesture) {
        // Null or empty fails first; otherwise the string needs at least 4 characters, so a
        // 3-character gesture fails and a 4-character one passes.
        return !TextUtils.isEmpty(gesture) && gesture.length() >= 4;
    }

    @Override
    public void onSysAction(AbstractActivitySys mainActivity, Bundle extras) {
        super.onSysAction(mainActivity, extras);
        mainActivity.setFooterVisible(false);
    }

    /**
     * Always returns a new bundle with need_refresh set to true, whether or not a gesture was
     * saved.
     */
    @Override
    public Bundle getSysExtras() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("need_refresh", true);

        return bundle;
    }

}
