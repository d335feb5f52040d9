/*
 * Gathers device and app facts: installed-package metadata through PackageManager, foreground and
 * process lookups through ActivityManager, and storage state through Environment. Every model and
 * logo check goes through getProperty, which reads system properties via SystemProperties.
 * getSystemModel and getSystemLogo upper-case the value, so the is... predicates compare against
 * upper-case strings. The package and pid lookups catch failures and return a sentinel instead of
 * throwing: -1 for version codes, an empty string for names, null for icons and pid lookups, and
 * false for existence.
 */
package com.unionpay.cloudpos.wizarposexternal.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.unionpay.cloudpos.wizarposexternal.common.SystemProperties;

import java.util.List;

public class SystemUtil {
	
	private static final String LOG_TAG = "SystemUtil";
	private static final String FILENAME_PROC_VERSION = "/proc/version";

	/**
	 * 客户定制LOGO
	 */
	public static final String LOGO_CUSTOM_TONGLIAN_SH = "TONGLIANSH";
	/**
	 * 客户定制LOGO
	 */
	public static final String LOGO_CUSTOM_MINSHNEG = "MINSHENG";

	/**
	 * 客户定制LOGO
	 */
	public static final String LOGO_CUSTOM_AISINO = "AISINO";

	/**
	 * 获取指定APP 版本号， 从已安装APP中获取
	 * 
	 * @return
	 */
	public static int getAPPVersionCodeFromAPP(Context ctx, String packName) {
		// Stays -1 when the package is not installed, so callers can tell a missing app from a
		// real versionCode.
		int currentVersionCode = -1;
		PackageManager manager = ctx.getPackageManager();
		try {

			PackageInfo info = manager.getPackageInfo(packName, 0);
			currentVersionCode = info.versionCode; // versionCode

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			currentVersionCode = -1;
		}

		return currentVersionCode;
	}

	/**
	 * 获取指定APP VersionName, 从已安装APP中获取
	 * 
	 * @return
	 */
	public static String getAPPVersionNameFromAPP(Context ctx, String packName) {
		// An empty string marks a package that is not installed.
		String appVersionName = "";
		PackageManager manager = ctx.getPackageManager();
		try {

			PackageInfo info = manager.getPackageInfo(packName, 0);
			appVersionName = info.versionName; // versionName

			Log.d(LOG_TAG, "版本名 " + appVersionName);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appVersionName = "";
		}

		return appVersionName;
	}

	/**
	 * 获取已安装指定APP名字
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getAPPNameByPackageName(Context ctx, String packageName) {
		String appName = "";
		PackageManager manager = ctx.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);

			appName = (String) manager.getApplicationLabel(info.applicationInfo);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appName = "";
		}
		// Logged on every call, including the empty result for a missing package.
		Log.e(LOG_TAG, " appName " + appName);
		return appName;
	}

	/**
	 * 获取已安装指定APP的icon
	 * 
	 * @param ctx
	 * @param packageName
	 * @return
	 */
	public static Drawable getApkIconByPackageName(Context ctx, String packageName) {
		// Null tells the caller that no installed package matched packageName.
		Drawable appIcon = null;
		PackageManager manager = ctx.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);

			appIcon = manager.getApplicationIcon(info.applicationInfo);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appIcon = null;
		}

		return appIcon;
	}

	/**
	 * 判断系统logo是否为CUP
	 */
	public static boolean isLogoCUP() {

		String logo = getSystemLogo();
		// getSystemLogo has already upper-cased the property, so a value of "cup" also matches.
		if ("CUP".equals(logo)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断指定应用是否运行在最前端
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isRunningForeground(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the most recent task is requested, and the package of its top activity is compared
		// with packageName.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(packageName))
			return true;

		return false;
	}

	/**
	 * 获取当前APP 版本号
	 * 
	 * @return
	 */
	public static int getVersionCode(Context context) {
		try {
			// 自动获取版本信息
			PackageManager manager = context.getPackageManager();
			// Looks up the calling app's own package; any exception, not only
			// NameNotFoundException, yields -1.
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionCode; // versionCode

		} catch (Exception e) {
			e.printStackTrace();
			return -1;

		}

	}

	/**
	 * 活动管理器 获取正在运行的process
	 * 
	 */
	public static String getPackageNameByPid(String pid, ActivityManager activityManager) {
		try {
			// A non-numeric pid throws NumberFormatException here, which the catch below turns
			// into a logged null result.
			int iPid = Integer.parseInt(pid);
			List<ActivityManager.RunningAppProcessInfo> apps = activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo info : apps) {
				// Returns the process name of the first running process with that pid; when none
				// matches, the loop ends and null is returned.
				if (info.pid == iPid) {
					Log.v(LOG_TAG, "pid 的包名" + info.processName);
					return info.processName;
				}

			}
		} catch (Exception e) {
			Log.v(LOG_TAG, "未能找到该" + pid + "对应的程序包名！");
		}

		return null;
	}
	
	/**
	 *  主板 判断机型是不是WizarPOS
	 * @return
	 */
	public static boolean isModelWizarpos(){
		
		// getSystemModel upper-cases the property and trim removes surrounding spaces, so "
		// wizarpos_1 " is accepted; both the spaced and the underscore spellings count.
		String model = getSystemModel().trim();
		if (model.equals("WIZARPOS 1") || model.equals("WIZARPOS_1")) {
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * M0
	 * @return
	 */
	public static boolean isModelM0(){
		
		String model = getSystemModel().trim();
		if (model.equals("WIZARHAND_M0")) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 *  主板 判断机型是不是WizarPAD
	 * @return
	 */
	public static boolean isModelWizarpad(){
		
		String model = getSystemModel().trim();
		if (model.equals("WIZARPAD_1")) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 判断是否q1
	 * @return
	 */
	public static boolean isModelQ1() {
		// Like the other model checks, this needs an exact match on the trimmed upper-case model
		// string.
		String model = getSystemModel().trim();
		if (model.equals("WIZARHAND_Q1")) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断内置SD卡是否存在
	 * 
	 * @return true 内置SD卡存在， false 内置SD卡不存在
	 */
	public static boolean innerSDCardExist() {
		// Only the MEDIA_MOUNTED state counts; a read-only mount or a removed card returns false.
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;

		} else {
			return false;
		}
	}
	
	/**
	 * 主板版本代码
	 * 
	 * @return
	 */
	public static String getSystemModel() {

		// Reads ro.product.model with a null default, then upper-cases it so callers compare
		// against upper-case names.
		String model = getProperty("ro.product.model"); // 获取当前主板版本号
		model = model.toUpperCase(); // 机型 转大写
		return model;
	}

	/**
	 * 获取系统信息
	 * 
	 * @param key
	 * @return
	 */
	public static String getProperty(String key) {
		// Delegates to SystemProperties.get with a null default; use the two-argument form when a
		// non-null fallback is needed.
		return SystemProperties.get(key, null);
	}

	public static String getProperty(String key, String defaultValue) {
		return SystemProperties.get(key, defaultValue);
	}

	/**
	 * 获取当前版本logo
	 * 
	 * @return
	 */
	public static String getSystemLogo() {
		// The empty default means an unset ro.wp.logo upper-cases without error and matches none
		// of the logo constants.
		String logo = getProperty("ro.wp.logo", "");
		logo = logo.toUpperCase(); // 全部转大写
		return logo;
	}

	/**
	 * 判断是否为 LOGO_CUSTOM_MINSHNEG 定制logo
	 * 
	 * @return
	 */
	public static boolean isLogoMinsheng() {

		String logo = getSystemLogo();
		// Compared against the upper-case constant, so the case of the property does not matter.
		if (logo.equals(LOGO_CUSTOM_MINSHNEG)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否为 LOGO_CUSTOM_AISINO 定制logo
	 * 
	 * @return
	 */
	public static boolean isLogoAisino() {

		String logo = getSystemLogo();
		if (logo.equals(LOGO_CUSTOM_AISINO)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断内置sd卡是否已经挂载
	 * @return
	 */
	public static boolean innerSDCardMounted() {
		// Same test as innerSDCardExist: true only for Environment.MEDIA_MOUNTED.
		boolean isMountedInnerSdcard = false;
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			isMountedInnerSdcard = true;

		} else {
			isMountedInnerSdcard = false;
		}

		return isMountedInnerSdcard;
	}
	
	/**
	 * 判断当前应用是否已安装
	 * @param context
	 * @return
	 */
	public static boolean existAPP(Context context) {
		PackageManager pkg = context.getPackageManager();
		try {
			// Looks up the caller's own package; a null PackageInfo or a NameNotFoundException
			// gives false.
			PackageInfo info = pkg.getPackageInfo(context.getPackageName(), 0);
			if (info == null) {
				return false;
			} else {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

}
