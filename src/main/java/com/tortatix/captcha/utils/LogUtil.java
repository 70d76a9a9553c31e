/*
 * Static logging helpers. Every level method ends in doLog, whose body is empty, so they emit
 * nothing; p and printCollections are empty too. write is the only method that touches storage:
 * when sStoreLog is set, it appends text to a per-day file located through getFile.
 */
package com.tortatix.captcha.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class LogUtil {
    public static final String FILE_PATH = "com.tortatix.captcha";
    private static final String TAG = "CaptchaSDK";
    public static final boolean IS_DEBUG = false;
    private static boolean sStoreLog;

    private LogUtil() {

    }

    /**
     * Level numbers passed to doLog: v 1, e 2, d 3, w 4, i 5.
     */
    public static void w(String msg) {
        doLog(4, null, msg);
    }

    public static void i(String msg) {
        doLog(5, null, msg);
    }

    public static void v(String msg) {
        doLog(1, null, msg);
    }

    public static void v(String tag,String msg) {
        doLog(1, tag, msg);
    }

    public static void e(String msg) {
        doLog(2, null, msg);
    }

    /**
     * Formatting runs before doLog is called, using the default locale for digits and separators.
     */
    public static void e(String format, Object... args) {
        doLog(2, null, String.format(Locale.getDefault(), format, args));
    }

    public static void d(String msg) {
        doLog(3, null, msg);
    }

    public static void v(String format, Object... args) {
        doLog(1, null, String.format(Locale.getDefault(), format, args));
    }

    // Logging output is disabled
    private static void doLog(int level, String tip, String msg) {
    }

    private static String time() {
        // Local time to the second, wrapped in square brackets.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "[" + format.format(new Date(System.currentTimeMillis())) + "]";
    }

    /**
     * Synchronized so that writes from different threads do not interleave. The file is opened in
     * append mode and reopened on every call, and an IOException is printed and swallowed.
     */
    public synchronized static void write(String content) {
        if (!sStoreLog) {
            return;
        }
        try {
            FileWriter fw = new FileWriter(getFile(), true);
            fw.write(content);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * One file per day, named "log_[yyyy-MM-dd].txt", under external storage in
     * com.tortatix.captcha/log. The directory is created on first use.
     */
    public static String getFile() {
        File root = new File(Environment.getExternalStorageDirectory() + File.separator +
                FILE_PATH + File.separator + "log");
        if (!root.exists()) {
            root.mkdirs();
        }
        return new File(root, "log_" + date() + ".txt").toString();

    }

    private static String date() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return "[" + format.format(new Date(System.currentTimeMillis())) + "]";
    }

    /**
     * Returns the app folder that holds the log directory, without creating it.
     */
    public static File getLogFiles() {
        return new File(Environment.getExternalStorageDirectory() + File.separator + FILE_PATH);

    }


    public static <T> void printCollections(
            Collection<T> testPoList) {
    }

    public static void p(String message, Object... values) {
    }


}
