/*
 * Helpers for the QR login tests. They register a back camera with ShadowCamera, bind a user
 * through host.bind on a throwaway activity, and turn a callback-based API call into a blocking
 * one that returns the data of a successful reply. showToCamera draws a QR code into a greyscale
 * NV21 frame and hands it to the camera the scan page opened, as if it had come from the preview.
 */
package com.tortatix.arc.securitytoken.ui.bind;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tortatix.arc.securitytoken.TestHost;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.ApiResult;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The QR login tests' part of the setup: a bound account, camera frames (TestHost does the rest). */
final class QrLogin {
    /**
     * A valid login code: method qrcodeLogin with productid 1 and session s42; the tests derive
     * invalid codes from it by editing parts.
     */
    static final String LOGIN_CODE =
            "https://passport.vendor.example/api/mobiletoken.do?method=qrcodeLogin&productid=1&session=s42";

    /** A back camera for Robolectric. */
    static void start() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as back-facing, so the scan page finds a camera to open.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
    }

    /** Binds user to this device on the stand-in, as the bind screens do, and stores it locally. */
    static Account bind(TestHost host, String user) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Account account = host.bind(activity, user).get(0);
        // The activity only carried the bind; it is finished once the account is returned.
        activity.finish();
        return account;
    }

    interface Request<T> {
        /**
         * Lets a test wrap any NetController call that reports through an ApiCallback.
         */
        void send(ApiRequest.ApiCallback<T> callback);
    }

    /** Sends the request and waits for its successful answer's data. */
    static <T> T ok(Request<T> request) throws Exception {
        TestHost.Result<T> answer = new TestHost.Result<>();
        request.send(answer);
        TestHost.await(answer);
        // Takes whichever reply arrived; asserting code 0 with its message fails the test on a
        // failure reply, before success is read.
        ApiResult<?> r = answer.success != null ? answer.success : answer.failure;
        assertEquals(r.getMessage(), 0, r.getCode());
        return answer.success.getData();
    }

    /** The camera the scan page opened, showing text as a QR code in its next preview frame. */
    static void showToCamera(ScanCodeFragment scan, String text) throws Exception {
        // Reads the CameraManager's private camera field by reflection to reach the open Camera
        // and its preview size.
        Field f = scan.getCameraManager().getClass().getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(scan.getCameraManager());
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // The code is drawn as a square with the shorter side, so a 640 by 480 preview gets 480 by
        // 480.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(w, h), Math.min(w, h));
        // An NV21 frame holds w*h luma bytes followed by w*h/2 interleaved chroma bytes; 640 by
        // 480 gives 307200 plus 153600 = 460800.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        // The luma plane starts white (0xFF) and the chroma is set to 128, so the frame has no
        // colour cast.
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // Each dark module sets its luma byte at y*w+x to black, so the code sits in
                    // the top-left corner.
                    nv21[y * w + x] = 0;
                }
            }
        }
        // Delivers the frame to the preview callback the scan page registered, as a real preview
        // frame would be delivered.
        shadowOf(camera).invokePreviewCallback(nv21);
    }
}
