/*
 * Tracks whether the app has a visible activity by counting started activities, ignoring
 * ActivitySplash. When the count rises to one it notifies each registered ForegroundListener and
 * then posts GestureLockManager.onAppForeground to the handler; when it falls to zero it notifies
 * listeners and calls GestureLockManager.onAppBackground at once. Both dispatches fire only for
 * FragmentActivity instances, but the count moves for other activities too.
 */
package com.tortatix.arc.securitytoken;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.tortatix.arc.securitytoken.ui.common.ActivitySplash;
import com.tortatix.arc.securitytoken.ui.gesture.GestureLockManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks
{
	/**
	 * Started minus stopped activities, splash excluded. Android starts the next activity before
	 * stopping the previous one, so going from A to B counts 1, 2, 1 and never reaches zero.
	 */
	private int startedActivityCount;
	/**
	 * Bound to the looper of the thread that builds the tracker, the main thread when it is
	 * created in Application.onCreate.
	 */
	private Handler handler = new Handler();

	public static interface ForegroundListener
	{
		void onForeground(FragmentActivity activity);
		void onBackground(FragmentActivity activity);
	}

	private List<ForegroundListener> listeners;

	public ActivityLifecycleTracker()
	{
		listeners = new ArrayList<ForegroundListener>();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{

	}

	@Override
	public void onActivityStarted(final Activity activity)
	{
		// Exact class match, so a subclass of ActivitySplash is still counted.
		if (activity.getClass().equals(ActivitySplash.class))
			return;

		startedActivityCount++;
		dispatchForeground(activity);
	}

	@Override
	public void onActivityResumed(Activity activity)
	{

	}

	@Override
	public void onActivityPaused(Activity activity)
	{

	}

	@Override
	public void onActivityStopped(final Activity activity)
	{
		if (activity.getClass().equals(ActivitySplash.class))
			return;

		startedActivityCount--;
		dispatchBackground(activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{

	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
	}

	private void dispatchForeground(final Activity activity)
	{
		if (!(activity instanceof FragmentActivity))
			return;

		if (startedActivityCount == 1) {

			for (ForegroundListener listener : listeners) {
				listener.onForeground((FragmentActivity)activity);
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					GestureLockManager.getInstance(activity).onAppForeground();
				}
			});
		}
	}

	private void dispatchBackground(Activity activity)
	{
		if (!(activity instanceof FragmentActivity))
			return;

		if (startedActivityCount == 0) {

			for (ForegroundListener listener : listeners) {
				listener.onBackground((FragmentActivity)activity);
			}

			GestureLockManager.onAppBackground();
		}
	}

    void addListener(ForegroundListener listener) {
		listeners.add(listener);
	}

    void removeListener(ForegroundListener listener) {
		listeners.remove(listener);
	}
}
