package cn.seldanix.process_utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * APK file facts and installs. The silent install runs `pm install -r`, straight when this app
 * is a system app, else through adb to this device.
 */
public class PackageUtils {
	private static final String TAG = "PackageUtils";

	public static final int INSTALL_SUCCEEDED = 1;
	public static final int INSTALL_FAILED_INVALID_URI = -3;
	public static final int INSTALL_FAILED_COMMAND = -1000;

	/**
	 * The label of the app in the APK file, or null.
	 */
	public static String getAppNameFromApk(Context context, String apkPath) {
		ApplicationInfo app_info = getApkApplicationInfo(context, apkPath);
		if (app_info == null) {
			return null;
		}
		CharSequence label = context.getPackageManager().getApplicationLabel(app_info);
		return label == null ? null : label.toString();
	}

	/**
	 * The package name in the APK file, or null.
	 */
	public static String getAppPackageName(Context context, String apkPath) {
		PackageInfo info = getApkPackageInfo(context, apkPath);
		return info == null ? null : info.packageName;
	}

	public static boolean isSystemApplication(Context context) {
		if (context == null) {
			return false;
		}
		try {
			ApplicationInfo app_info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			return (app_info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		} catch (Exception e) {
			Log.e(TAG, "isSystemApplication(): " + e);
			return false;
		}
	}

	/**
	 * Hands the APK file to the system installer.
	 */
	public static boolean installNormal(Context context, String apkPath) {
		File file = apkPath == null ? null : new File(apkPath);
		if (file == null || !file.isFile()) {
			Log.e(TAG, "installNormal(): no such file " + apkPath);
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "installNormal(): " + e);
			return false;
		}
	}

	/**
	 * 1 on success; INSTALL_FAILED_INVALID_URI for a missing file; INSTALL_FAILED_COMMAND when
	 * the command could not run or said nothing of success.
	 */
	public static int installSilent(Context context, String apkPath) {
		if (apkPath == null || !new File(apkPath).isFile()) {
			return INSTALL_FAILED_INVALID_URI;
		}
		ShellUtils.CommandResult ret;
		if (isSystemApplication(context)) {
			ret = ShellUtils.execCommand("pm", "install", "-r", apkPath);
		} else {
			ret = ShellUtils.execCommand("adb", "-s", ShellUtils.LOCAL_ADB_DEVICE, "shell", "pm", "install", "-r", apkPath);
		}
		Log.i(TAG, "installSilent(): exit=" + ret.result + " output=" + ret.output);
		if (ret.result == 0 && ret.output.contains("Success")) {
			return INSTALL_SUCCEEDED;
		}
		return INSTALL_FAILED_COMMAND;
	}

	private static PackageInfo getApkPackageInfo(Context context, String apkPath) {
		if (apkPath == null || !new File(apkPath).isFile()) {
			return null;
		}
		try {
			return context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		} catch (Exception e) {
			Log.e(TAG, "can't read " + apkPath + ": " + e);
			return null;
		}
	}

	private static ApplicationInfo getApkApplicationInfo(Context context, String apkPath) {
		PackageInfo info = getApkPackageInfo(context, apkPath);
		if (info == null || info.applicationInfo == null) {
			return null;
		}
		// the label resource is looked up in the APK file itself
		info.applicationInfo.sourceDir = apkPath;
		info.applicationInfo.publicSourceDir = apkPath;
		return info.applicationInfo;
	}
}
