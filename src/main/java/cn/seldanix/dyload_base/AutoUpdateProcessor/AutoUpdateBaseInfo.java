/*
 * Supplies the auto-update code with paths, version, package type and market code, mostly by
 * posting numbered queries to the booter's control-manager processor and reading the "retval"
 * field of the reply; the debug settings are kept as dyload properties. A query that yields
 * nothing returns null after recording an "AutoUpdater" reason in FailedReason, and the cache dir,
 * package type and market code then fall back to local sources. bulkDownloadSync fills in names
 * for a list of file entries, hands them to BulkDownload and blocks until every file has finished.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AutoUpdateBaseInfo {
	public static final String TAG = "dyload.autoupdate";
	
	/**
	 * Get the dyload internal directory path, if the installation directory is under /data
	 */
	public static String getDyLoadInternalPath() {
		// Returns null whenever queryFromBooter fails, with no local fallback.
		return (String) queryFromBooter(1502);
	}
	
	/**
	 * Get the dyload dex optimized path
	 */
	public static String getDyLoadOptimizedPath() {
		return (String) queryFromBooter(1503);
	}
	
	/**
	 * Get SeldaNix core branch name
	 */
	public static String getSeldaNixCoreBranchName() {
		return (String) queryFromBooter(1504);
	}
	
	/**
	 * Get SeldaNix core version
	 */
	public static String getSeldaNixCoreVersion(Context context) {
		return DyLoadConstantsDup.getSeldaNixCoreVersion(context);
	}
	
	/**
	 * Get SeldaNix auto update cache directory
	 */
	public static String getAutoUpdateCacheDir(Context context) {
		// A path supplied by the booter takes precedence; otherwise the app cache directory plus
		// "/auto_update/" (with a trailing slash) is used.
		Object cachedir = queryFromBooter(1505);
		
		String autoupdate_dir;
		if (cachedir != null)
			autoupdate_dir = (String) cachedir;
		else
			autoupdate_dir = context.getCacheDir().getAbsolutePath() + "/auto_update/";
		
		
		// Failures here are only logged, and the path is returned even if the directory could not
		// be made, so callers must cope with a missing directory.
		try {
			// try to chmod the cache directory
			boolean ret = DiskIOUtils.createDir(autoupdate_dir);
			if (!ret)
				Log.w(TAG, "can't make auto update dir " + autoupdate_dir);
			
			// Both the cache dir and the update dir get 0755 (owner rwx, group and others r-x), so
			// processes other than the owner can enter and read the update dir.
			DiskIOUtils.chmod(context.getCacheDir().getAbsolutePath(), 0755);
			DiskIOUtils.chmod(autoupdate_dir, 0755);
		} catch (Exception e) {
			Log.e(TAG, "can't make or chmod auto update dir " + autoupdate_dir);
		}
		
		return autoupdate_dir;
	}
	
	/**
	 * Get the absolute path of package
	 */
	public static String getPackageAbsolutePath(String pkgname) {
		// The package name reaches the booter as {"name": pkgname}, and the reply's "retval" is
		// read back from this same object.
		JSONObject params = new JSONObject();
		try {
			params.put("name", pkgname);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return (String) queryFromBooter(1506, params);
	}
	
	/**
	 * Get the package type
	 */
	public static String getPackageType(Context context) {
		Object pkgtype = queryFromBooter(1507);
		if (pkgtype != null)
			return (String) pkgtype;
		else
			return DyLoadConstantsDup.getPackageType(context);
	}
	
	/**
	 * Get the market code
	 */
	public static int getMarketCode(Context context) {
		Object mktcode = queryFromBooter(1508);
		// The reply is cast straight to Integer; only a null reply falls back to the local
		// constant.
		if (mktcode != null)
			return (Integer) mktcode;
		else
			return DyLoadConstantsDup.getMarketCode(context);
	}
	
	/**
	 * For debug, set the APK update schedule 
	 */
	public static String getApkUpdateDebugSchedule(Context context) {
		// Each debug getter reads the dyload property that its matching setter writes under the
		// same fixed key.
		return DyLoadConstantsDup.getDyLoadProp(context, "apkupdate_debug_schedule");
	}
	
	public static void setApkUpdateDebugSchedule(Context context, String schedule) {
		DyLoadConstantsDup.setDyLoadProp(context, "apkupdate_debug_schedule", schedule);
	}
	
	/**
	 * For debug, set the APK update type
	 */
	public static String getApkUpdateDebugType(Context context) {
		return DyLoadConstantsDup.getDyLoadProp(context, "apkupdate_debug_type");
	}
	
	public static void setApkUpdateDebugType(Context context, String debug_type) {
		DyLoadConstantsDup.setDyLoadProp(context, "apkupdate_debug_type", debug_type);
	}
	
	/**
	 * For debug, set the Diff update url 
	 */
	public static String getDiffUpdateDebugUrl(Context context) {
		return DyLoadConstantsDup.getDyLoadProp(context, "diffupdate_debug_url");
	}
	
	public static void setDiffUpdateDebugUrl(Context context, String debug_url) {
		DyLoadConstantsDup.setDyLoadProp(context, "diffupdate_debug_url", debug_url);
	}
	
	/**
	 * For debug, set the Diff update type
	 */
	public static String getDiffUpdateDebugType(Context context) {
		return DyLoadConstantsDup.getDyLoadProp(context, "diffupdate_debug_type");
	}
	
	public static void setDiffUpdateDebugType(Context context, String debug_type) {
		DyLoadConstantsDup.setDyLoadProp(context, "diffupdate_debug_type", debug_type);
	}
	
	
	/**
	 * @param info_list [{"url":
	 * 					,"name"?
	 * 					,...}]
	 */
	public static int bulkDownloadSync(JSONArray info_list, String base_url, String cache_path, BulkDownload.Listener listerner) throws JSONException, InterruptedException {
		BulkDownload bulk_download = new BulkDownload();
		
		// Entries without "name" get one derived from "url" (for example "lib/a.dex" becomes
		// "lib-a.dex"); entries are changed in place, so the caller's array also ends up holding
		// "local_path" and "download_result".
		for (int idx=0; idx<info_list.length(); idx++) {
			JSONObject info = info_list.getJSONObject(idx);
			if (!info.has("name")) {
				String name = BulkDownload.convertPathToLocalName(info.getString("url"));
				info.put("name", name);
			}
		}
		
		// Blocks until every entry reports done or error, then returns 0 only if all of them
		// succeeded, otherwise -1.
		int ret = bulk_download.syncDownload(base_url, cache_path, info_list, listerner);
		
		return ret;
	}
	
	/**
	 * Query by request code, and get information from the result
	 */
	private static Object queryFromBooter(int query_code) {
		return queryFromBooter(query_code, null);
	}
	
	/**
	 * The params object doubles as the reply holder, so a caller's params object ends up holding
	 * "retval".
	 */
	private static Object queryFromBooter(int query_code, JSONObject params) {
		ControlManagerProcessor ctrlmgr_processor = SeldaNixDyLoadBooterCtrlMgr.getProcessor();
		if (ctrlmgr_processor == null) {
			// Recorded under "AutoUpdater", replacing any earlier AutoUpdater entry, so only the
			// latest query failure is kept.
			FailedReason.setFailedReason("AutoUpdater", FailedReason.FAILED_REASON_ctrlmgr, "SeldaNixDyLoadBooterCtrlMgr.getProcessor() return null.");
			return null;
		}
		
		JSONObject result = params;
		if (result == null)
			result = new JSONObject();
		
		// post the query
		int ret = ctrlmgr_processor.postQuery(query_code, result);
		
		// a nonzero status means the query failed
		if (ret != 0) {
			FailedReason.setFailedReason("AutoUpdater", FailedReason.FAILED_REASON_ctrlmgr, 
					"DyLoadBooterCtrlMgrProcessor.postQuery() return nonzero. ret=" + ret + " result:"+result.toString());
			return null;
		}
		
		// returning the value
		Object retval = result.opt("retval");
		// A zero status without a "retval" also counts as failure, so a null return covers three
		// cases: no processor, a nonzero status, or no value.
		if (retval == null) {
			FailedReason.setFailedReason("AutoUpdater", FailedReason.FAILED_REASON_ctrlmgr, 
					"DyLoadBooterCtrlMgrProcessor.postQuery() return value is null. result:"+result.toString());
			return null;
		}
		
		return retval;
	}
}
