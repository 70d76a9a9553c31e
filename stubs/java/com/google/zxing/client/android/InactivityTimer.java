/*
 * Stand-in for the barcode scanner's inactivity timer (com.google.zxing.client.android), which no
 * registry serves. The scanner here is a page of the app, so nothing is finished when idle: it
 * does nothing.
 */
package com.google.zxing.client.android;

import android.app.Activity;

public final class InactivityTimer {

    public InactivityTimer(Activity activity) {
    }

    /**
     * Unlike zxing's, this starts no idle countdown and registers no battery receiver.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void shutdown() {
    }
}
