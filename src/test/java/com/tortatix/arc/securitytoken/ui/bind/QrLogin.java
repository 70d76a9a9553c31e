package com.tortatix.arc.securitytoken.ui.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.tortatix.arc.securitytoken.bean.Account;
import com.tortatix.arc.securitytoken.bean.SNInfo;
import com.tortatix.arc.securitytoken.core.TokenManager;
import com.tortatix.arc.securitytoken.core.TokenStorage;
import com.tortatix.arc.securitytoken.database.AccountDao;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.NetController;
import com.tortatix.arc.securitytoken.net.NetController.CancelType;
import com.tortatix.arc.securitytoken.net.SecurityTokenApi;
import com.tortatix.arc.securitytoken.util.AppPreferences;
import com.tortatix.arc.securitytoken.util.ToastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StandInServer;

/** Shared setup of the QR login tests: the stand-in server, a bound account, camera frames. */
final class QrLogin {
    static final String LOGIN_CODE =
            "https://passport.vendor.example/api/mobiletoken.do?method=qrcodeLogin&productid=1&session=s42";
    private static StandInServer server;

    /** A fresh stand-in and fresh singletons pointed at it, and a back camera for Robolectric. */
    static void start() throws Exception {
        server = new StandInServer().start(0);
        System.setProperty("securitytoken.server", server.url());
        OpenHelperManager.setHelper(null);
        for (Class<?> c : new Class<?>[]{SecurityTokenApi.class, NetController.class, ToastManager.class, TokenManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
    }

    static void stop() {
        server.stop();
        server = null;
        System.clearProperty("securitytoken.server");
    }

    /** Binds user to this device on the stand-in, as the bind screens do, and stores it locally. */
    static Account bind(final String user) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final NetController net = NetController.getInstance(activity);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ok(new Request<Object>() {
                public void send(ApiRequest.ApiCallback<Object> callback) {
                    net.sendVerifyCode(activity, CancelType.CANCEL_LOADING, user, "", "", callback);
                }
            });
        } finally {
            System.setOut(out);
        }
        final Matcher code = Pattern.compile("for " + user + ": verify code (\\d{6})").matcher(printed.toString());
        assertTrue(code.find());
        SNInfo info = ok(new Request<SNInfo>() {
            public void send(ApiRequest.ApiCallback<SNInfo> callback) {
                net.bindAccount(activity, CancelType.CANCEL_LOADING, user, "", code.group(1), callback);
            }
        });
        assertTrue(TokenStorage.save(context, info));
        Account account = ok(new Request<List<Account>>() {
            public void send(ApiRequest.ApiCallback<List<Account>> callback) {
                net.syncAccountList(activity, CancelType.CANCEL_LOADING, TokenStorage.getSerialNumber(context), callback, null);
            }
        }).get(0);
        assertTrue(new AccountDao(context).add(account));
        AppPreferences.setFirstTempToken(context, false);
        activity.finish();
        return account;
    }

    interface Request<T> {
        void send(ApiRequest.ApiCallback<T> callback);
    }

    /** Sends the request and waits for its successful answer's data. */
    static <T> T ok(Request<T> request) throws Exception {
        final ApiResult<?>[] answer = new ApiResult<?>[1];
        request.send(new ApiRequest.ApiCallback<T>() {
            public void onSuccess(ApiResult<T> r) {
                answer[0] = r;
            }

            public void onFailure(ApiResult<Object> r) {
                answer[0] = r;
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return answer[0] != null;
            }
        });
        assertEquals(answer[0].getMessage(), 0, answer[0].getCode());
        @SuppressWarnings("unchecked") T data = (T) answer[0].getData();
        return data;
    }

    /** Runs the main looper until the condition holds (answers and decoding come from other threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** The camera the scan page opened, showing text as a QR code in its next preview frame. */
    static void showToCamera(ScanCodeFragment scan, String text) throws Exception {
        Field f = scan.getCameraManager().getClass().getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(scan.getCameraManager());
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(w, h), Math.min(w, h));
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    nv21[y * w + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }
}
