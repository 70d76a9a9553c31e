/*
 * Stand-in for the barcode scanner's ambient light manager (com.google.zxing.client.android),
 * which no registry serves. It switches no torch: it does nothing.
 */
package com.google.zxing.client.android;

import android.content.Context;

import com.google.zxing.client.android.camera.CameraManager;

public final class AmbientLightManager {

    public AmbientLightManager(Context context) {
    }

    /**
     * Unlike zxing's, this registers no light sensor listener.
     */
    public void start(CameraManager cameraManager) {
    }

    public void stop() {
    }
}
