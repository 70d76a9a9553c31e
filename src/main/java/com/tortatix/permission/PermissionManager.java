/*
 * Runs a runtime permission request for one Activity or Fragment host. requestPermissions resets
 * the flow state and checks each key of the given map; if all are granted it calls back at once,
 * otherwise a dialog lists the descriptions of the denied ones and confirming asks the system for
 * them. The host must forward its permission result to onRequestPermissionsResult, which sorts the
 * permissions into granted, still denied and permanently denied lists and then shows a retry
 * dialog or a final warning, or reports the result. The idle flag keeps a second flow from
 * starting while one is open.
 */
package com.tortatix.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PermissionManager {

  /**
   * Either an Activity or a Fragment, matching the two constructors; the request and rationale
   * calls cast it to one of those.
   */
  private Object host;//发起申请的Activity或Fragment
  private List<String> deniedPermissions;//被拒绝的权限
  private List<String> grantedPermissions;//授权权限
  private List<String> permanentlyDeniedPermissions;//永久被拒绝的权限
  /**
   * For a Fragment this is getActivity() at construction time, so the fragment must already be
   * attached then.
   */
  private Context context;
  private int requestCode;//请求码
  /**
   * Keys are the permission names to request, in insertion order; values are the texts shown in
   * bold in the dialogs.
   */
  private LinkedHashMap<String, String> permissionDescriptions;
  private String[] tips;//分别为第一次提示，取消重试提示，永久拒绝提示
  /**
   * Set to false at the start of requestPermissions and back to true only when a callback is
   * delivered. While it is false, new requests are refused with a toast.
   */
  private boolean idle = true;//是否已结束
  /**
   * Receives the final lists; each path that delivers it also sets idle back to true.
   */
  PermissionCallback callback;

  public PermissionManager(Activity context) {
    this.host = context;
    this.context = context;
  }

  public PermissionManager(Fragment context) {
    this.host = context;
    this.context = context.getActivity();
  }

  private int checkPermission(Context context, String permission) {
    return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
  }

  /**
   * getIdentifier returns 0 for an unknown name, and getString(0) then throws
   * Resources.NotFoundException.
   */
  private int getResourceId(String name, String type) {
    return context.getResources()
        .getIdentifier(name,type, context.getPackageName());
  }

  private String getStringByName(String name){
    return context.getResources()
        .getString(getResourceId(name,"string"));
  }

  /**
   * Builds an HTML message, for example tips[0] "Need" with denied CAMERA described as "Camera"
   * gives "Need: <b>Camera</b> ". The dialog cannot be cancelled, so the only way on is
   * confirming, which requests the denied list.
   */
  private void showFirstTips(Context context) {
    StringBuilder tips = new StringBuilder(this.tips[0] + ":");
    for (int i = 0; i < deniedPermissions.size(); i++) {
      tips.append(" <b>").append(permissionDescriptions.get(deniedPermissions.get(i)))
          .append("</b> ");
    }
    Log.d("PermissionManager", "First Tips:\n" + tips);
    new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(
        Html.fromHtml(tips.toString()))
        .setCancelable(false)
        .setPositiveButton(getStringByName("perm_confirm"), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            requestPermissionList(host, deniedPermissions);
          }
        })
        .create()
        .show();
  }

  /**
   * Confirming is the end of the flow: idle becomes true and the callback gets all three lists.
   */
  private void showPermanentlyDeniedTips(Context context, final List<String> permanentlyDenied) {
    StringBuilder tips = new StringBuilder(this.tips[2] + ":");
    for (int i = 0; i < permanentlyDenied.size(); i++) {
      tips.append(" <b>").append(permissionDescriptions.get(permanentlyDenied.get(i))).append(
          "</b> ");
    }
    Log.d("PermissionManager", "PermanentlyDenied Tips:\n" + tips);
    new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(
        getStringByName("perm_warn"))
        .setCancelable(false)
        .setMessage(Html.fromHtml(tips.toString()))
        .setPositiveButton(getStringByName("perm_confirm"), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            idle = true;
            callback.onPermissionResult(requestCode, grantedPermissions, deniedPermissions,
                permanentlyDenied);
          }
        })
        .create()
        .show();
  }

  private void requestPermissionList(Object context, List<String> permissions) {
    requestPermissionsCompat(context, permissions.toArray(new String[permissions.size()]),
        requestCode);
  }

  /**
   * Below API 23 nothing is requested; hasPermissions reports every permission granted there, so
   * the flow does not reach this.
   */
  private void requestPermissionsCompat(Object context, String[] permissions,
      int requestCode) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (context instanceof Activity) {
        ((Activity) context).requestPermissions(permissions, requestCode);
      } else if (context instanceof Fragment) {
        ((Fragment) context).requestPermissions(permissions, requestCode);
      }
    }
  }

  //检测权限是否已获取
  private boolean hasPermissions(Context context,
      LinkedHashMap<String, String> permissions) {
    List<String> permissionList = new ArrayList<>();
    for (Map.Entry<String, String> entry : permissions.entrySet()) {
      permissionList.add(entry.getKey());
    }
    // Below API 23 every permission is treated as granted without checking.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      Log.d("PermissionManager", "hasPermissions: API version < M, returning true by default");
      grantedPermissions.addAll(permissionList);
      return true;
    }
    // The contains checks keep each permission in a list at most once; an empty map leaves the
    // denied list empty and returns true.
    for (String permission : permissionList) {
      boolean isOk = checkPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
      Log.d("PermissionManager",
          "权限 " + permission + (isOk ? "已授权" : "无权限"));
      if (isOk) {
        if (!grantedPermissions.contains(permission)) {
          grantedPermissions.add(permission);
        }
      } else {
        if (!deniedPermissions.contains(permission)) {
          deniedPermissions.add(permission);
        }
      }
    }
    //当所有权限都已授权时，
    return deniedPermissions.size() == 0;
  }

  //检测权限是否被永久拒绝
  private boolean isPermanentlyDenied(Object context, String permission) {
    // Only called for a permission the user just denied; if the system no longer wants a rationale
    // shown, the denial counts as permanent. Below API 23 this is always true.
    return !shouldShowRationale(context, permission);
  }

  //权限被拒绝，弹出提示以重试
  private void showRetryTips(Context context) {
    StringBuilder tips = new StringBuilder(this.tips[1] + ":");
    for (int i = 0; i < deniedPermissions.size(); i++) {
      tips.append(" <b>").append(permissionDescriptions.get(deniedPermissions.get(i)))
          .append("</b> ");
    }
    for (int i = 0; i < permanentlyDeniedPermissions.size(); i++) {
      tips.append(" <b>")
          .append(permissionDescriptions.get(permanentlyDeniedPermissions.get(i)))
          .append("</b> ");
    }
    Log.d("PermissionManager", "Retry Tips:\n" + tips);
    new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(
        Html.fromHtml(tips.toString()))
        .setCancelable(false)
        .setPositiveButton(getStringByName("perm_retry"), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            requestPermissionList(host, deniedPermissions);
          }
        })
        .setNegativeButton(getStringByName("perm_cancel"), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            idle = true;
            callback.onPermissionResult(requestCode, grantedPermissions, deniedPermissions,
                permanentlyDeniedPermissions);
          }
        })
        .create()
        .show();
  }

  private boolean shouldShowRationale(Object context, String permission) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (context instanceof Activity) {
        return ((Activity) context).shouldShowRequestPermissionRationale(permission);
      } else {
        return ((Fragment) context).shouldShowRequestPermissionRationale(permission);
      }
    } else {
      return false;
    }
  }

  public void requestPermissions(int requestCode, String[] tips,
      LinkedHashMap<String, String> permissions, PermissionCallback callback) {
    // The length is checked before the idle check, so a wrong array throws even while a flow is
    // running.
    if (tips.length != 3) {
      throw new IllegalArgumentException(
          "参数错误：传入的解释语句字符串数组长度应为3，分别对应第一次提示、重试提示和永久拒绝提示");
    }
    // A refused request gets only a toast and never reaches its callback.
    if (!idle) {
      Toast.makeText(context, "之前的权限流程尚未结束，不能进行新的申请", Toast.LENGTH_SHORT).show();
      return;
    }
    idle = false;
    this.requestCode = requestCode;
    this.tips = tips;
    this.callback = callback;
    this.permissionDescriptions = permissions;
    // Fresh lists each time, so results from an earlier flow do not carry over.
    this.grantedPermissions = new ArrayList<>();
    this.deniedPermissions = new ArrayList<>();
    this.permanentlyDeniedPermissions = new ArrayList<>();

    if (hasPermissions(context, permissions)) {
      idle = true;
      // Called synchronously inside requestPermissions when nothing is missing.
      this.callback.onPermissionResult(this.requestCode, grantedPermissions, deniedPermissions,
          permanentlyDeniedPermissions);
    } else {
      showFirstTips(context);
    }
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Results for other request codes are ignored, leaving the state untouched.
    if (requestCode != this.requestCode) return;
    // grantResults is read at the same index as permissions. Example: denied [CAMERA, LOCATION],
    // CAMERA granted and LOCATION denied with no rationale: CAMERA moves to granted, LOCATION to
    // permanently denied, the denied list empties and the permanently denied dialog follows.
    for (int i = 0; i < permissions.length; i++) {
      String item = permissions[i];
      if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
        // A grant only counts for a permission still in the denied list; anything else is logged
        // and skipped.
        if (!grantedPermissions.contains(item) && deniedPermissions.contains(item)) {
          grantedPermissions.add(item);
        } else {
          Log.e("PermissionManager", "onRequestPermissionsResult:::ERROR");
          continue;
        }
      } else if (isPermanentlyDenied(host, item)) {
        if (!permanentlyDeniedPermissions.contains(item) && deniedPermissions.contains(item)) {
          Log.d("PermissionManager", "永久拒绝：" + item);
          permanentlyDeniedPermissions.add(item);
        } else {
          continue;
        }
      } else {
        // Denied but the system still wants a rationale shown: it stays in the denied list for the
        // retry dialog.
        continue;
      }
      // Reached only after the permission was moved into the granted or permanently denied list.
      deniedPermissions.remove(item);
    }

    if (deniedPermissions.size() != 0) {
      showRetryTips(context);
    } else if (permanentlyDeniedPermissions.size() != 0) {
      showPermanentlyDeniedTips(context, permanentlyDeniedPermissions);
    } else {//当全部被拒绝时，不执行回调
      // With the granted list also empty no callback is made and idle remains false.
      if (grantedPermissions.size() != 0) {
        idle = true;
        callback.onPermissionResult(this.requestCode, grantedPermissions, deniedPermissions,
            permanentlyDeniedPermissions);
      }
    }
  }

  public interface PermissionCallback {
    void onPermissionResult(int requestCode, List<String> granted, List<String> denied,
        List<String> permanentlyDenied);
  }

}
