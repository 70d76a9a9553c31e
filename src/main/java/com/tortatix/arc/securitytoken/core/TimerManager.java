/*
 * Runs one Android CountDownTimer at a time on behalf of a set of listeners. Adding a listener
 * starts a countdown if none is running, sized by that listener's duration and calling back only
 * that listener. The first getInstance call fixes the repeating flag for the shared instance. When
 * a countdown ends, a repeating manager restarts it for the same listener half a second later if
 * it is still registered; otherwise the listener is removed. Removing the driving listener hands
 * the countdown to another remaining one.
 */
package com.tortatix.arc.securitytoken.core;

import android.os.CountDownTimer;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

/**
 * 倒计时管理者
 * <p/>
 * repeating == true时，倒数到头后会自动重新启动；否则倒数到头后移除该监听者
 */
public final class TimerManager {
    /**
     * A single static countdown is shared by all listeners, and only the listener that started it
     * receives its callbacks; when that listener is removed, a remaining one gets a new countdown.
     */
    private static CountDownTimer timer;
    private static TimerManager instance;

    private Set<TimerListener> listeners;
    private final boolean repeating;
    private TimerListener timerListener;

    /**
     * The repeating argument matters only on the first call; later values are ignored.
     */
    public static synchronized TimerManager getInstance(boolean repeating) {
        if (instance == null) {
            instance = new TimerManager(repeating);
        }
        return instance;
    }

    private TimerManager(boolean repeating) {
        listeners = new HashSet<TimerListener>();
        this.repeating = repeating;
    }

    public void addListener(TimerListener listener) {
        listeners.add(listener);
        startTimer(listener);
    }

    public void removeListener(TimerListener listener) {
        listeners.remove(listener);
        // The countdown stops when no listeners remain or when the listener driving it leaves.
        if ((listeners.size() == 0 || listener == timerListener) && timer != null) {
            timer.cancel();
            timer = null;
        }
        if (listener == timerListener && listeners.size() > 0) {
            startTimer(listeners.iterator().next());
        }
    }

    private void startTimer(final TimerListener listener) {
        // A listener added while a countdown runs is stored but gets no callbacks until it becomes
        // the driver.
        if (timer != null) {
            return;
        }
        timerListener = listener;
        // The duration is given in seconds and converted to milliseconds; ticks arrive every
        // second.
        timer = new CountDownTimer(listener.getDuration() * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                listener.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                listener.onFinish();
                // Removing the timer's own listener cancels the timer and clears it.
                if (!repeating) {
                    TimerManager.this.removeListener(listener);
                } else {
                    cancel();
                    // Clearing the field first lets the delayed startTimer pass its guard.
                    timer = null;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the restart if the listener was removed during the delay.
                            if (listeners.contains(listener)) {
                                startTimer(listener);
                            }
                        }
                    }, 500);
                }
            }
        };
        timer.start();
    }

    public interface TimerListener {

        void onTick(long millisUntilFinished);

        void onFinish();

        /**
         * @return seconds:启动定时器时，在多长的倒计时周期内刷新
         */
        public int getDuration();
    }
}
