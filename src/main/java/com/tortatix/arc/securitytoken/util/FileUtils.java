/*
 * Measures and clears a cache directory. getFolderSize walks the tree adding file lengths,
 * formatSize turns the byte count into a short label, and deleteRecursively removes children
 * before their parent.
 */
package com.tortatix.arc.securitytoken.util;

import java.io.File;
import java.util.Locale;

/**
 * 缓存目录大小和清理 (SettingFragment's cache row).
 */
public final class FileUtils {

	/**
	 * Bytes of every file under file (or of file itself); 0 when it does not exist.
	 */
	public static long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		// listFiles gives null when the directory cannot be read, and such a directory counts as
		// empty.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getFolderSize(child);
			}
		}
		return size;
	}

	/**
	 * For example 512 gives "512B", 1536 gives "1.50KB", 3145728 gives "3.00MB".
	 */
	public static String formatSize(long size) {
		if (size < 1024) {
			return size + "B";
		}
		String[] units = { "KB", "MB", "GB" };
		double value = size;
		// Starts at -1 because the loop always runs at least once, size being at least 1024, so
		// unit ends at 0 or higher.
		int unit = -1;
		// Divides by 1024 until the value drops below 1024 or the unit reaches GB, so 5 TB shows
		// as "5120.00GB".
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.2f%s", value, units[unit]);
	}

	/**
	 * Deletes the folder's contents and the folder itself.
	 */
	public static void deleteRecursively(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		// The directory goes last, after its children, because a directory that still has entries
		// cannot be deleted.
		file.delete();
	}
}
