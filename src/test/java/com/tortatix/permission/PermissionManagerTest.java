/*
 * Walks PermissionManager's camera request through Robolectric. setUp asks for CAMERA under
 * request code 7, accepts the explanation dialog that names the permission, and checks that the
 * system request went out with code 7. Each test then feeds onRequestPermissionsResult by hand, as
 * the activity would forward the system's answer, and reads the callback's record. The record
 * joins the code with the granted, denied and permanently denied lists, so "[7
 * [][android.permission.CAMERA][]]" means denied but not permanently.
 */
package com.tortatix.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** The camera request: explanation dialog, system request, then grant or retry. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionManagerTest {

    /**
     * The tests never assert these tips; the dialogs are checked only by the permission's label
     * and the button texts.
     */
    private static final String[] TIPS = {"扫码需要", "请允许", "请到设置中打开"};
    private final List<String> results = new ArrayList<>();
    private Activity activity;
    private PermissionManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new PermissionManager(activity);
        LinkedHashMap<String, String> permissions = new LinkedHashMap<>();
        // Maps the permission to the label the explanation dialog must contain; LinkedHashMap
        // keeps the insertion order.
        permissions.put(Manifest.permission.CAMERA, "相机");
        manager.requestPermissions(7, TIPS, permissions, new PermissionManager.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode, List<String> granted, List<String> denied,
                                           List<String> permanentlyDenied) {
                // Appends the lists' toString forms with no separator, for example "7 " + "[]" +
                // "[x]" + "[]".
                results.add(requestCode + " " + granted + denied + permanentlyDenied);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("相机"));
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the request code is checked, not the permission list sent with the system request.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void grantReachesTheCallback() {
        // The shadow's grant state is set as well, so a manager that rechecks with the system sees
        // the same answer as the result array.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        manager.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[7 [android.permission.CAMERA][][]]", results.toString());
    }

    @Test
    public void denialLeadsToTheRetryDialog() {
        // With a rationale allowed, the test expects a plain denial: a retry dialog, and CAMERA
        // never listed as permanently denied.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        manager.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertEquals("重试", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", retry.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Nothing is reported while the retry dialog is open; the result waits for the user's
        // choice.
        assertEquals(0, results.size());
        // Cancel ends the request and reports CAMERA as denied, not as permanently denied.
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[7 [][android.permission.CAMERA][]]", results.toString());
    }
}
