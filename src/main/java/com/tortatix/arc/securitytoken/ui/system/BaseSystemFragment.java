/*
 * Base for the app's pages. Each instance registers a local-broadcast receiver for the account
 * login and register actions in onCreate and removes it in onDestroy. While an instance is paused,
 * incoming actions wait in static queues shared by all instances, and the next resume of any
 * instance drains them. Flag methods such as token required, modal, fullscreen, single top and
 * back press give defaults for subclasses to override. The SystemCallback methods default to no
 * extras and not ready.
 */
package com.tortatix.arc.securitytoken.ui.system;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BaseSystemFragment extends Fragment implements SystemCallback {
    /**
     * Static and shared by all instances. Each onCreate sets it just before registering, so it
     * must be set before any register or unregister call.
     */
    public static LocalBroadcastManager localBroadcastManager;
    public static final String ACTION_ACCOUNT_LOGIN = "account_login";
    public static final String ACTION_ACCOUNT_REGISTER = "account_register";
    /**
     * Paired with pendingActions: every action offered there has its intent offered here in the
     * same step, so polling both together keeps them aligned.
     */
    private static final Queue<Intent> pendingIntents = new ConcurrentLinkedQueue<Intent>();
    private static final Queue<String> pendingActions = new ConcurrentLinkedQueue<String>();

    /**
     * Per instance, and true between onPause and the next onResume. It decides whether the
     * receiver queues an action.
     */
    private boolean paused = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Needs localBroadcastManager from the line above; registering before it is set would fail
        // on null.
        registerActionReceiver();
    }

    // While paused, each action is queued once until the next resume
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An action is dropped while another of the same name waits, so two logins while
            // paused leave one queued login. Nothing is queued when not paused.
            if (paused && !pendingActions.contains(intent.getAction())) {
                pendingActions.offer(intent.getAction());
                pendingIntents.offer(intent);
            }
        }
    };

    @Override
    public void onResume() {
        paused = false;
        // Runs until the action queue is empty, polling one intent with each action so the two
        // queues stay in step.
        while (pendingActions.size() > 0) {
            pendingActions.poll();
            Intent intent = pendingIntents.poll();
            if (intent == null) {
                continue;
            }
            String action = intent.getAction();
            if (action != null) {
                if (ACTION_ACCOUNT_LOGIN.equals(action)) {

                } else if (ACTION_ACCOUNT_REGISTER.equals(action)) {

                }
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate, before the superclass tears down.
        unregisterActionReceiver();
        super.onDestroy();
    }


    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(ACTION_ACCOUNT_LOGIN);
        filter.addAction(ACTION_ACCOUNT_REGISTER);

        localBroadcastManager.registerReceiver(actionReceiver, filter);
    }

    private void unregisterActionReceiver() {
        localBroadcastManager.unregisterReceiver(actionReceiver);
    }

    @Override
    public Bundle getSysExtras() {
        return null;
    }

    @Override
    public boolean isSysReady() {
        return false;
    }

    @Override
    public void onSysAction(AbstractActivitySys activity, Bundle result) {
    }

    protected boolean canBackPressed() {
        return true;
    }

    public boolean isTokenRequired() {
        return false;
    }

    public boolean isModal() {
        return false;
    }

    public boolean isFullscreen() {
        return false;
    }

    /**
     * Added, not hidden and not paused: the page the user sees now.
     */
    public boolean isShowing() {
        return isAdded() && !isHidden() && !paused;
    }

    /**
     * Whether the view is rebuilt (detach, attach) when the page is shown again; like
     * popCurrentPage, pages that need a token are rebuilt.
     */
    public boolean shouldReattach() {
        return isTokenRequired();
    }

    /**
     * A single-top page is not pushed on top of a page of its own class.
     */
    public boolean isSingleTop() {
        return true;
    }
}
