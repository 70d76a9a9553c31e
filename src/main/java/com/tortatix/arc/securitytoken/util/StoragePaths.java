/*
 * Supplies the image directory path under the app's private files directory and the package file
 * name.
 */
package com.tortatix.arc.securitytoken.util;

import android.content.Context;

import java.io.File;

/**
 * 存储相关路径工具类<br>
 *
 */
public class StoragePaths {

	private static final String imageDirName = "image";
	
	//软件包名称
	public static String apkName = "securityToken.apk";

	public static String getImageDir(Context context) {
		// Builds the path only; the directory itself is not created here.
		return context.getFilesDir().getAbsolutePath() + File.separator
				+ imageDirName;
	}
	
	public static String getApkName() {
		return apkName;
	}
	
}
