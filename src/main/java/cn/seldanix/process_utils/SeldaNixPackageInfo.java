package cn.seldanix.process_utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Gives this plug-in's own PackageInfo. A host that loads the plug-in hands in a provider; run
 * standalone, the package of the context is asked.
 */
public class SeldaNixPackageInfo {
	public interface SelfPackageInfo {
		PackageInfo getPackageInfo(Context c) throws PackageManager.NameNotFoundException;
	}

	private static SelfPackageInfo sSelfPackageInfo = null;

	public static void setSelfPackageInfo(SelfPackageInfo provider) {
		sSelfPackageInfo = provider;
	}

	static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
		SelfPackageInfo provider = sSelfPackageInfo;
		if (provider != null) {
			PackageInfo pi = provider.getPackageInfo(context);
			if (pi != null) {
				return pi;
			}
		}
		return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	}
}
