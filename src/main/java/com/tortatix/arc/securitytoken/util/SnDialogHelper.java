/*
 * Shows the device serial number from TokenStorage in a simple dialog when both entered codes
 * exactly equal the two fixed codes, and returns whether the dialog was shown.
 */
package com.tortatix.arc.securitytoken.util;

import android.app.AlertDialog;
import android.content.Context;

import com.tortatix.arc.securitytoken.core.TokenStorage;

/**
 * 输入暗码时显示本机SN
 * 
 */
public class SnDialogHelper {
	/**
	 * 输入此暗码，显示本机SN
	 */
	private static final String SECRET_CODE_1 = "##  ##";
	private static final String SECRET_CODE_2 = "##  ##";
	/**
	 * Compile-time switch; when false the method returns false before any check.
	 */
	private static final boolean ENABLED = true;

	public static boolean showSnIfCodesMatch(Context context, String code1, String code2) {
		if (!ENABLED) {
			return false;
		}
		if (context != null && code1 != null && code2 != null && SECRET_CODE_1.equals(code1)
				&& SECRET_CODE_2.equals(code2)) {
			String sn = TokenStorage.getSerialNumber(context);
			AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("SN");
			// A missing serial number is shown as an empty message; the button only dismisses the
			// dialog.
			builder.setMessage(sn == null ? "" : sn).setPositiveButton("确定", null).create().show();
			return true;
		}
		return false;
	}
}
