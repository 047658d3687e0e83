/*
 * Keeps the latest failure of each updater in one static JSON map keyed by updater name, for later
 * reporting. Each set call replaces that updater's entry with {"FailedReason": code,
 * "FailedDescription": text}, where the code is one of the negative FAILED_REASON constants, so
 * only the last failure per updater survives. getUpdateFailedDetails hands out the map itself.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FailedReason {
	/**
	 * Codes are distinct negative values from -1 to -19.
	 */
	public static final int FAILED_REASON_md5_failed = -1;
	public static final int FAILED_REASON_net_issue = -2;
	public static final int FAILED_REASON_file_issue = -3;
	public static final int FAILED_REASON_json_issue = -4;
	public static final int FAILED_REASON_invalid_argus = -5;
	public static final int FAILED_REASON_parsexml_failed = -6;
	public static final int FAILED_REASON_xmlformat_failed = -7;
	public static final int FAILED_REASON_vermatch_failed = -8;
	public static final int FAILED_REASON_getpatchppp_failed = -9;
	public static final int FAILED_REASON_io_issue = -10;
	public static final int FAILED_REASON_permission = -11;
	public static final int FAILED_REASON_exception = -12;
	public static final int FAILED_REASON_geturl_issue = -13;
	public static final int FAILED_REASON_serviceconn_issue = -14;
	public static final int FAILED_REASON_dopatch_issue = -15;
	public static final int FAILED_REASON_ctrlmgr = -16;
	public static final int FAILED_REASON_discovery = -17;
	public static final int FAILED_REASON_first_run = -18;
	public static final int FAILED_REASON_outof_probability = -19;
	
	
	// failed reason: {"DiffUpdater": {"FailedReason": -1, "FailedDescription": xxxx}
	private static JSONObject mFailedReasonMap = null;
	
	public static void setApkFailedReason(int failed_reason, String failed_desc) {
		setFailedReason("ApkUpdater", failed_reason, failed_desc);
	}
	
	public static void setDiffFailedReason(int failed_reason, String failed_desc) {
		setFailedReason("DiffUpdater", failed_reason, failed_desc);
	}
	
	/**
	 * Any string works as the key; the code shown uses "ApkUpdater", "DiffUpdater" and
	 * "AutoUpdater". The map is created on first use.
	 */
	public static void setFailedReason(String updater, int failed_reason, String failed_desc) {
		if (mFailedReasonMap == null)
			mFailedReasonMap = new JSONObject();
		JSONObject node = new JSONObject();
		
		try {
			node.put("FailedReason", failed_reason);
			node.put("FailedDescription", failed_desc);
			
			mFailedReasonMap.put(updater, node);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the live map, so later set calls show up in it; before any failure it returns a new
	 * empty object, which is not kept.
	 */
	public static JSONObject getUpdateFailedDetails() {
		if (mFailedReasonMap != null)
			return mFailedReasonMap;
		else
			return new JSONObject();
	}
}
