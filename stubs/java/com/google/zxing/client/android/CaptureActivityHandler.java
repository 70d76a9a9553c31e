/*
 * Stand-in for the barcode scanner's capture handler (com.google.zxing.client.android), which no
 * registry serves: starts the preview, decodes preview frames with zxing core on its own thread
 * (QR codes unless other formats are given) and hands each Result to its CaptureCallback on the
 * main thread. Message 0 restarts the preview and decoding.
 */
package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import net.sourceforge.zbar.android.CameraTest.ViewfinderView;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public final class CaptureActivityHandler extends Handler {

    /** What the scanning screen provides. */
    public interface CaptureCallback {
        void drawViewfinder();

        ViewfinderView getViewfinderView();

        CameraManager getCameraManager();

        CaptureActivityHandler getHandler();

        void handleDecode(Result rawResult, Bitmap barcode);
    }

    public static final int RESTART_PREVIEW = 0;
    private static final int DECODE_SUCCEEDED = 1;
    private static final int DECODE_FAILED = 2;
    private static final int DECODE = 3;

    private final CaptureCallback callback;
    private final CameraManager cameraManager;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    private boolean running = true;

    public CaptureActivityHandler(CaptureCallback callback, Collection<BarcodeFormat> decodeFormats,
                                  Map<DecodeHintType, ?> baseHints, String characterSet,
                                  CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.callback = callback;
        this.cameraManager = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats == null || decodeFormats.isEmpty()
                ? EnumSet.of(BarcodeFormat.QR_CODE) : decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    /** On the decode thread: one frame, one answer to the main thread. */
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // Decodes the whole frame, whereas zxing's decoder crops it to the viewfinder's
            // framing rectangle first.
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        if (result != null) {
            obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            obtainMessage(DECODE_FAILED).sendToTarget();
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        switch (message.what) {
            case RESTART_PREVIEW:
                restartPreviewAndDecode();
                break;
            case DECODE_SUCCEEDED:
                // Decoding waits here until the screen sends RESTART_PREVIEW.
                callback.handleDecode((Result) message.obj, null);
                break;
            case DECODE_FAILED:
                cameraManager.requestPreviewFrame(decodeHandler, DECODE);
                break;
        }
    }

    private void restartPreviewAndDecode() {
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        callback.drawViewfinder();
    }

    public void quitSynchronously() {
        running = false;
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(RESTART_PREVIEW);
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
