/*
 * Stand-in for the barcode scanner's beep manager (com.google.zxing.client.android), which no
 * registry serves. The app has no beep or vibrate setting, so it does nothing.
 */
package com.google.zxing.client.android;

import android.app.Activity;

public final class BeepManager {

    public BeepManager(Activity activity) {
    }

    /**
     * Unlike zxing's, this loads no beep sound from preferences.
     */
    public void updatePrefs() {
    }

    public void close() {
    }
}
