/*
 * Counts down from start() to onFinish() and calls onTick at a fixed interval along the way, all
 * through one Handler on the Looper of the thread that built the timer. start records an end time
 * on the elapsed-realtime clock and posts one message. Each handled message then either finishes,
 * waits out the remainder, or ticks and posts the next message. cancel, start and handleMessage
 * share the object's lock and the cancelled flag.
 */
package com.tortatix.arc.securitytoken.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * 可取消的倒计时器
 * 
 */
public abstract class CancellableCountdownTimer {
    /**
     * A countdown that, unlike a plain timer, drops ticks still queued after cancel().
     */
    private static final int MSG_TICK = 1;
    /**
     * Both settings are fixed at construction and reused each time start() runs.
     */
    private final long millisInFuture;
    private final long countDownInterval;
    /**
     * End time on the SystemClock.elapsedRealtime clock, set by start. handleMessage measures what
     * is left against it.
     */
    private long stopTimeMillis;
    /**
     * Set by cancel and cleared by start, and always read under the object's lock.
     */
    private boolean cancelled = false;

    /**
     * @param millisInFuture
     *            The number of millis in the future from the call to start()
     *            until the countdown is done and onFinish() is called.
     * @param countDownInterval
     *            The interval along the way to receive onTick(long) callbacks.
     */
    public CancellableCountdownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    /**
     * Cancel the countdown.
     */
    public synchronized final void cancel() {
        // Also stops a tick already being dispatched, because handleMessage checks this flag under
        // the same lock.
        cancelled = true;
        // Removes every queued tick of this handler, including the delayed next one.
        handler.removeMessages(MSG_TICK);
    }

    /**
     * Start the countdown.
     */
    public synchronized final CancellableCountdownTimer start() {
        // Clearing the flag lets a cancelled or finished timer be started again.
        cancelled = false;
        // A non-positive duration calls onFinish synchronously on the caller's thread, with no
        // tick.
        if (millisInFuture <= 0) {
            onFinish();
            return this;
        }
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
        stopTimeMillis = SystemClock.elapsedRealtime() + millisInFuture;
        // The first message is sent at once, so onTick fires right after start with nearly the
        // full duration.
        handler.sendMessage(handler.obtainMessage(MSG_TICK));
        return this;
    }


    /**
     * Callback fired on regular interval.
     * 
     * @param millisUntilFinished
     *            The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();


    /**
     * A no-argument Handler binds to the constructing thread's Looper, so all callbacks run there.
     * Constructing the timer on a thread without a Looper throws.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Locks the timer object itself, the same monitor as the synchronized cancel and
            // start, so onTick and onFinish run while that lock is held.
            synchronized (CancellableCountdownTimer.this) {
                if (cancelled) {
                    return;
                }
                // The remaining time is taken from the clock on each message, so late delivery
                // shortens it instead of letting the count drift.
                final long millisLeft = stopTimeMillis
                        - SystemClock.elapsedRealtime();

                // The last message ends up here: onFinish runs once and nothing more is posted,
                // which ends the chain.
                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < countDownInterval) {
                    // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(MSG_TICK), millisLeft);
                } else {
                    // The start is taken before onTick so its run time is subtracted. With a 1000
                    // ms interval and a 2500 ms onTick, delay goes -1500, -500, 500. Missed ticks
                    // are skipped, not replayed.
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + countDownInterval
                            - SystemClock.elapsedRealtime();

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0)
                        delay += countDownInterval;

                    sendMessageDelayed(obtainMessage(MSG_TICK), delay);
                }
            }
        }
    };

  
}
