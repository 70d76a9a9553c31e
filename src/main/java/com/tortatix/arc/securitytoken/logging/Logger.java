/*
 * Thin wrapper that sends messages to android.util.Log under a tag fixed at creation.
 */
package com.tortatix.arc.securitytoken.logging;

import android.util.Log;

/**
 * Named logger over android.util.Log; null messages are logged as "null".
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        // A null name falls back to the tag "Logger".
        this.tag = tag == null ? "Logger" : tag;
    }

    public static Logger getLogger(String name) {
        // Returns a new instance on every call; nothing is cached by name.
        return new Logger(name);
    }

    public void debug(String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public void info(String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public void warn(String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public void error(String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * d and e are short forms that forward to debug and error.
     */
    public void d(String msg) {
        debug(msg);
    }

    public void e(String msg) {
        error(msg);
    }
}
