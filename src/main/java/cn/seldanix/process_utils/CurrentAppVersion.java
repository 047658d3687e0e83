package cn.seldanix.process_utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.DyLoadPackageInfo;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

/**
 * No-throw version getters. A version name carries the market code and the revision as suffix:
 * "<versionName>.<market code>.<revision>", so with a "major.minor" version name the market code
 * is the third dot-separated field.
 */
public class CurrentAppVersion {
	private static final String TAG = "CurrentAppVersion";

	/**
	 * The version code of the launcher package (the running application), -1 when unknown.
	 */
	public static int getLauncherVerCode(Context context) {
		try {
			return DyLoadPackageInfo.getLauncherVerCode(context);
		} catch (Exception e) {
			Log.e(TAG, "getLauncherVerCode(): " + e);
			return -1;
		}
	}

	public static String getLauncherVerName(Context context) {
		try {
			return DyLoadPackageInfo.getLauncherVerName(context);
		} catch (Exception e) {
			Log.e(TAG, "getLauncherVerName(): " + e);
			return DyLoadConstantsDup.addSuffixToVerName(null, getMarketCode(context), "0");
		}
	}

	/**
	 * The version name of this plug-in itself, with the same suffix.
	 */
	public static String getVerName(Context context) {
		try {
			PackageInfo pi = SeldaNixPackageInfo.getPackageInfo(context);
			return DyLoadConstantsDup.addSuffixToVerName(pi.versionName, getMarketCode(context),
					DyLoadConstantsDup.getSvnRevision(pi));
		} catch (Exception e) {
			Log.e(TAG, "getVerName(): " + e);
			return DyLoadConstantsDup.addSuffixToVerName(null, getMarketCode(context), "0");
		}
	}

	public static int getMarketCode(Context context) {
		return DyLoadConstantsDup.getMarketCode(context);
	}
}
