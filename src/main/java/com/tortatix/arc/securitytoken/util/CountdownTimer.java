/*
 * Wraps a CancellableCountdownTimer built at construction, converting second values to
 * milliseconds. It forwards each tick, as whole remaining seconds, and the finish to a listener.
 * start runs the timer at most once per instance. After cancel the listener gets no further calls,
 * because both callbacks check the flag.
 */
package com.tortatix.arc.securitytoken.util;

import java.util.concurrent.TimeUnit;

/**
 * 倒计时器
 * 
 */
public class CountdownTimer {

	private final long totalSeconds;
	private final long intervalSeconds;
	private CancellableCountdownTimer timer;
	private final CountdownListener listener;
	private boolean started = false;
	private volatile boolean cancelled;

	public CountdownTimer(CountdownListener listener, int totalSeconds) {
		super();
		this.listener = listener;
		this.totalSeconds = totalSeconds;
		this.intervalSeconds = 1;
		createTimer();
	}

	public CountdownTimer(CountdownListener listener, long totalSeconds,
			long intervalSeconds) {
		super();
		this.listener = listener;
		this.totalSeconds = totalSeconds;
		this.intervalSeconds = intervalSeconds;
		createTimer();
	}

	private void createTimer() {
		timer = new CancellableCountdownTimer(TimeUnit.SECONDS.toMillis(totalSeconds),
				TimeUnit.SECONDS.toMillis(intervalSeconds)) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (!cancelled) {
					// toSeconds truncates, so 2,900 ms remaining reports 2 seconds.
					long seconds = TimeUnit.MILLISECONDS
							.toSeconds(millisUntilFinished);
					listener.onTick(seconds);
				}
			}

			@Override
			public void onFinish() {
				if (!cancelled) {
					listener.onFinish();
				}
			}
		};
	}

	public synchronized void start() {
		if (!started) {
			timer.start();
			started = true;
		}
	}

	public void cancel() {
		// cancelled is volatile so the timer callbacks see this write; it is set before
		// timer.cancel so a callback already running drops its call.
		cancelled = true;
		timer.cancel();
	}

	public static interface CountdownListener {
		/**
		 * 每间隔一定时间，剩余秒数触发
		 */
		void onTick(long secondsUntilFinished);

		/**
		 * 结束的时候触发
		 */
		void onFinish();
	}
}
