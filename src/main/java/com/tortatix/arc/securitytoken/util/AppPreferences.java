/*
 * Persists small app flags and dates in SharedPreferences: the Wi-Fi image-loading switch in one
 * preferences file, and the first-run guide flags, the temporary-token flag and two once-per-day
 * markers in another. Every method is static and opens its file through the given Context on each
 * call. Writers use commit(), so they block until the write finishes and return whether it
 * succeeded. Each daily marker pairs a save method with a check method, and both compare day
 * strings built by getCurrentDate.
 */
package com.tortatix.arc.securitytoken.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * App 持久化数据
 * 
 */
public class AppPreferences {
	/**
	 * Name of the preferences file used by every method except the two Wi-Fi image ones.
	 */
	public static final String PREF_FILE_NAME = "FILE_APP";

	public static final String FIRST_GUIDE_KEY  = "PREFERENCE_FIRST_GUIDE";//首次引导页面
	public static final String VERSION4_FIRST_GUIDE_KEY = "PREFERENCE_VERSION4_FIRST_GUIDE";//version4 首次引导页面
	
	/**
	 * Used only as a preferences file name, by the Wi-Fi image methods, so that setting is kept
	 * apart from the file named by PREF_FILE_NAME.
	 */
	private static final String PACKAGE_NAME = "com.tortatix.arc.securitytoken.e.m";

	public static final String FIRST_TEMP_TOKEN_KEY = "PREFERRENCE_FIRST_TEMP_TOKEN"; // 第一次创建临时令牌
	private static final String WIFI_LOAD_IMAGE_STATUS_KEY = "KEY_WIFI_LOAD_IMAGE_OPEN_STATUS"; // 保存WIFI下是否加载图片按钮状态
	
	private static final String MESSAGE_DEAL_TIME_KEY = "key_message_deal_time"; //处理消息时间
	private static final String BG_IMAGE_LAST_DEAL_TIME_KEY = "key_bg_image_last_deal_time"; //最近一次处理背景图片的日期
	private static final String DATE_FORMAT = "yyyy-MM-dd";


	
	
	/**
	 * Only the two Wi-Fi methods reject a null context with IllegalArgumentException; the others
	 * throw NullPointerException when they reach getSharedPreferences.
	 */
	public static boolean setWifiLoadImageOpen(Context context, boolean status) {
		if(context  == null) {
			throw new IllegalArgumentException("context can't be null!");
		}
		SharedPreferences sp = context.getSharedPreferences(AppPreferences.PACKAGE_NAME, 0);
		return sp.edit().putBoolean(WIFI_LOAD_IMAGE_STATUS_KEY, status).commit();
	}

	public static boolean isWifiLoadImageOpen(Context context) {
		if(context  == null) {
			throw new IllegalArgumentException("context can't be null!");
		}
		SharedPreferences sp = context.getSharedPreferences(AppPreferences.PACKAGE_NAME, 0);
		// Defaults to false, so image loading stays off until a caller stores true.
		return sp.getBoolean(WIFI_LOAD_IMAGE_STATUS_KEY, false);
	}


	public static boolean setFirstTempToken(Context context, boolean status) {
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE_NAME, 0);
		return sp.edit().putBoolean(FIRST_TEMP_TOKEN_KEY, status).commit();
	}

	public static boolean isFirstTempToken(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE_NAME, 0);
		// Defaults to true, so this reads as a first time until setFirstTempToken stores false.
		return sp.getBoolean(FIRST_TEMP_TOKEN_KEY, true);
	}

	public static boolean isFirstGuide(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE_NAME, 0);
		// Both guide flags read true until their mark...Done method stores false; no method here
		// sets a guide flag back to true.
		return sp.getBoolean(FIRST_GUIDE_KEY, true); 
	}

	public static boolean markFirstGuideDone(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE_NAME, 0);
		return sp.edit().putBoolean(FIRST_GUIDE_KEY, false).commit();
	}

	public static boolean isVersion4FirstGuide(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE_NAME, 0);
		return sp.getBoolean(VERSION4_FIRST_GUIDE_KEY, true);
	}
	
	public static boolean markVersion4FirstGuideDone(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE_NAME, 0);
		return sp.edit().putBoolean(VERSION4_FIRST_GUIDE_KEY, false).commit();
	}
	
	/**
	 * 记录今天已处理过消息
	 */
	public static boolean saveMessageDealTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE_NAME, 0);
		// Only the day is stored, not the time, so a second save on the same day writes the same
		// value.
		return sp.edit().putString(MESSAGE_DEAL_TIME_KEY, getCurrentDate()).commit();
	}
	
	/**
	 * 今天是否已处理过消息
	 */
	public static boolean isMessageDealToday(Context context) {
		String date = getCurrentDate();
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE_NAME, 0);
		String localDate = sp.getString(MESSAGE_DEAL_TIME_KEY, "");
		// True only when the saved day equals today's; it turns false once the device clock passes
		// midnight, and before any save the stored default never matches a formatted date.
		return date.equals(localDate);
	}
	
	/***
	 * 判断今天是否已处理过背景图片
	 */
	public static boolean isBgImageDealToday(Context context) {
		String date = getCurrentDate();
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE_NAME, 0);
		String localDate = sp.getString(BG_IMAGE_LAST_DEAL_TIME_KEY, "");
		return date.equals(localDate);
	}
	
	public static boolean saveBgImageDealTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE_NAME, 0);
		return sp.edit().putString(BG_IMAGE_LAST_DEAL_TIME_KEY, getCurrentDate()).commit();
	}
	
	/**
	 * Formats with the default time zone and locale; the save and check methods share this helper,
	 * so their strings always match in form.
	 */
	private static String getCurrentDate() {
		Date dt = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		return sdf.format(dt);
	}

}
