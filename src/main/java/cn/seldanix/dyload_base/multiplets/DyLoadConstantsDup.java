package cn.seldanix.dyload_base.multiplets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.process_utils.ReleaseTvConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constants and small stored values shared with the dyload host, kept here for the plug-in run
 * on its own. Stored values live in the prefs file "dyload_info"; the debug props in
 * "dyload_prop".
 */
public class DyLoadConstantsDup {
	private static final String TAG = "DyLoadConstantsDup";

	private static final String INFO_PREFS = "dyload_info";
	private static final String PROP_PREFS = "dyload_prop";
	private static final String KEY_CORE_VERSION = "seldanix_core_version";
	private static final String KEY_CORE_NEWAPK_VERCODE = "seldanix_core_newapk_vercode";
	private static final String KEY_CORE_NEWAPK_PROMPTTIME = "seldanix_core_newapk_prompttime";
	private static final String META_SVN_REVISION = "svn_revision";

	private static final JSONArray sLaunchTimeStamp = new JSONArray();

	public static String getDyLoadProp(Context context, String key) {
		return getString(getPrefs(context, PROP_PREFS), key);
	}

	/**
	 * A null value removes the key.
	 */
	public static void setDyLoadProp(Context context, String key, String value) {
		putString(getPrefs(context, PROP_PREFS), key, value);
	}

	/**
	 * The core version is stored under one key, which setSeldaNixCoreVerCode writes.
	 */
	public static String getSeldaNixCoreVersion(Context context) {
		return getString(getDyLoadInfoPrefs(context), KEY_CORE_VERSION);
	}

	public static void setSeldaNixCoreVerCode(Context context, String verCode) {
		putString(getDyLoadInfoPrefs(context), KEY_CORE_VERSION, verCode);
	}

	public static String getSeldaNixCoreNewApkVerCode(Context context) {
		return getString(getDyLoadInfoPrefs(context), KEY_CORE_NEWAPK_VERCODE);
	}

	public static void setSeldaNixCoreNewApkVerCode(Context context, String verCode) {
		putString(getDyLoadInfoPrefs(context), KEY_CORE_NEWAPK_VERCODE, verCode);
	}

	/**
	 * "yyyyMMdd" of the last update prompt, or null.
	 */
	public static String getSeldaNixCoreNewApkPromptTime(Context context) {
		return getString(getDyLoadInfoPrefs(context), KEY_CORE_NEWAPK_PROMPTTIME);
	}

	public static void setSeldaNixCoreNewApkPromptTime(Context context, String date) {
		putString(getDyLoadInfoPrefs(context), KEY_CORE_NEWAPK_PROMPTTIME, date);
	}

	public static String getPackageType(Context context) {
		return ReleaseTvConfig.getConfig(context).getString("package_type", "apk");
	}

	/**
	 * From the release config; 0 when it has none.
	 */
	public static int getMarketCode(Context context) {
		try {
			return Integer.parseInt(ReleaseTvConfig.getConfig(context).getString("market_code", "0"));
		} catch (NumberFormatException e) {
			Log.e(TAG, "getMarketCode(): " + e);
			return 0;
		}
	}

	/**
	 * The meta-data "svn_revision" of the package, "0" when it has none.
	 */
	public static String getSvnRevision(PackageInfo pkgInfo) {
		if (pkgInfo == null || pkgInfo.applicationInfo == null || pkgInfo.applicationInfo.metaData == null) {
			return "0";
		}
		Object revision = pkgInfo.applicationInfo.metaData.get(META_SVN_REVISION);
		return revision == null ? "0" : revision.toString();
	}

	/**
	 * "<verName>.<marketCode>.<revision>", e.g. "1.0" gives "1.0.1.0"; a missing name counts as
	 * "0.0".
	 */
	public static String addSuffixToVerName(String verName, int marketCode, String revision) {
		if (verName == null || verName.length() == 0) {
			verName = "0.0";
		}
		return verName + "." + marketCode + "." + revision;
	}

	/**
	 * May return null when the prefs can't be had.
	 */
	public static SharedPreferences getDyLoadInfoPrefs(Context context) {
		return getPrefs(context, INFO_PREFS);
	}

	public static String getBreakpadCrashDumpsDir(Context context) {
		return context.getApplicationInfo().dataDir + "/crash_dumps";
	}

	public static String getConsoleDumpsDir(Context context) {
		return context.getApplicationInfo().dataDir + "/console_dumps";
	}

	/**
	 * Records a start-up step. A value of 0 stands for now (elapsed real time, ms).
	 */
	public static void appendTimeStampToArray(String tag, long value) {
		JSONObject item = new JSONObject();
		try {
			item.put("name", tag);
			item.put("timestamp", value != 0 ? value : SystemClock.elapsedRealtime());
		} catch (JSONException e) {
			Log.e(TAG, "appendTimeStampToArray(): " + e);
			return;
		}
		synchronized (sLaunchTimeStamp) {
			sLaunchTimeStamp.put(item);
		}
	}

	/**
	 * A copy of the steps recorded so far.
	 */
	public static JSONArray getLaunchTimeStamp() throws JSONException {
		synchronized (sLaunchTimeStamp) {
			return new JSONArray(sLaunchTimeStamp.toString());
		}
	}

	private static SharedPreferences getPrefs(Context context, String name) {
		try {
			return context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		} catch (Exception e) {
			Log.e(TAG, "can't open prefs " + name + ": " + e);
			return null;
		}
	}

	private static String getString(SharedPreferences prefs, String key) {
		return prefs == null ? null : prefs.getString(key, null);
	}

	private static void putString(SharedPreferences prefs, String key, String value) {
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}
}
