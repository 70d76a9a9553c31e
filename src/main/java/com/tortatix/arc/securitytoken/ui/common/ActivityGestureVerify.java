/*
 * Runs gesture verification as a stack of fragments placed in R.id.sys_content, starting with
 * GestureVerifyFragment and the "verify_gesture_todo_what" value 2. Every fragment started here
 * must implement GestureVerifyCallback. It receives its input through onVerifyPrepared before it
 * is added, and can hand a Bundle to the page below through provideBundle. fragmentStack is kept
 * in step with the FragmentManager back stack, so each push has exactly one pop. The caller learns
 * the outcome from RESULT_OK, RESULT_RESET or RESULT_EXIT, or the process ends on the back key.
 */
package com.tortatix.arc.securitytoken.ui.common;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.ui.gesture.GestureLockManager;
import com.tortatix.arc.securitytoken.ui.system.BaseSystemFragment;
import com.tortatix.arc.securitytoken.ui.setting.GestureVerifyFragment;
import com.tortatix.arc.securitytoken.util.KeyboardUtils;
import com.tortatix.arc.securitytoken.view.SysTitleLayout;

import java.util.Stack;

/**
 * 手势密码校验的Activity, 所有需要进行手势校验的填这里这里
 */
public class ActivityGestureVerify extends Activity implements SysTitleLayout.OnBackClickListener {
    private FragmentManager fragmentManager;
    /**
     * Mirrors the fragment back stack: startFragmentInto pushes once per back-stack entry, and
     * each popFragment call is preceded by a pop here.
     */
    private Stack<BaseSystemFragment> fragmentStack = new Stack<BaseSystemFragment>();

    /**
     * These hide Activity's own RESULT_OK (-1) inside this class, so callers must compare against
     * these values.
     */
    public static final int RESULT_OK = 2;
    public static final int RESULT_RESET = 3;
    public static final int RESULT_EXIT = 4;
    public static final int RESULT_NONE = 0;

    /**
     * startFragmentInto casts every new fragment to this interface, so a fragment class that does
     * not implement it fails with ClassCastException before the transaction commits.
     */
    public interface GestureVerifyCallback {
        void onVerifyPrepared(ActivityGestureVerify activityGestureVerify, Bundle bundle);

        Bundle provideBundle(ActivityGestureVerify activityGestureVerify);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_verify);
        showGestureFragment();
    }

    private void showGestureFragment() {
        // startFragmentInto depends on this field, so this assignment must run before any fragment
        // is started.
        fragmentManager = getFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putInt("verify_gesture_todo_what", 2);
        startFragment(GestureVerifyFragment.class, bundle);
    }

    public final void startFragment(final Class<? extends BaseSystemFragment> className, Bundle bundle) {
        startFragmentInto(className, R.id.sys_content, bundle);
    }

    protected final void startFragmentInto(final Class<? extends BaseSystemFragment> className, int resId, Bundle bundle) {
        String fullName = className.getCanonicalName();
        BaseSystemFragment fragment = (BaseSystemFragment) Fragment.instantiate(getApplicationContext(), fullName);
        FragmentTransaction ft = fragmentManager.beginTransaction();

        GestureVerifyCallback callback = (GestureVerifyCallback) fragment;
        // Called before add/commit, so the fragment already holds its bundle when its view is
        // created.
        callback.onVerifyPrepared(this, bundle);
        ft.add(resId, fragment, fragment.getClass().getCanonicalName());
        // The back-stack entry is what lets popFragment remove this fragment again with
        // popBackStackImmediate.
        ft.addToBackStack(null);
        fragmentStack.add(fragment);
        ft.commit();
    }

    /**
     * 账号校验通过: 弹出当前页, 把它的Bundle交给下面一页
     */
    public void onAccountVerified() {
        // Popping an empty stack throws EmptyStackException. The Bundle is taken before the
        // fragment is removed.
        GestureVerifyCallback verified = (GestureVerifyCallback) fragmentStack.pop();
        Bundle bundle = verified.provideBundle(this);
        popFragment();
        // If the verified page was the only one, its Bundle is dropped.
        if (!fragmentStack.isEmpty()) {
            ((GestureVerifyCallback) fragmentStack.peek()).onVerifyPrepared(this, bundle);
        }
    }

    public void finishVerified() {
        setResult(RESULT_OK);
        finish();
    }

    public void finishReset() {
        setResult(RESULT_RESET);
        finish();
    }

    @Override
    public void onBackClick() {
        // The first page stays, or the activity would be left blank; the stack follows the pop.
        if (fragmentStack.size() > 1) {
            fragmentStack.pop();
            popFragment();
        }
    }

    private void popFragment() {
        KeyboardUtils.hideKeyboard(this);
        // Runs the pop synchronously, so the page below is back in place before onAccountVerified
        // passes it the Bundle.
        fragmentManager.popBackStackImmediate();
    }

    /**
     * 只要进入手势密码校验Activity, 用户按返回就退出整个App进程
     */
    @Override
    public void onBackPressed() {
        KeyboardUtils.hideKeyboard(this);
        setResult(RESULT_EXIT);
        System.exit(0);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lock manager is released each time this activity is destroyed, whatever the result
        // was.
        GestureLockManager.release();
    }

}
