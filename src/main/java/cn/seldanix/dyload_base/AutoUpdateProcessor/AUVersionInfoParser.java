/*
 * Fetches the version info JSON, checks it and keeps its values for the getters. parseVersionInfo
 * tries the given url and falls back to a cached one. parseFrom does one fetch and parse and
 * records any failure through FailedReason. The getters return the last values it stored, and null
 * before any success.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.content.Context;
import android.util.Log;

import cn.seldanix.base.GetUpdateInfo;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the APK version info from the update server:
 * {"version_code": N, "apk_url": url, "md5": hex, "desc_url": url}. The urls may be relative to the info url.
 */
public class AUVersionInfoParser {
    private static final String TAG = AutoUpdateBaseInfo.TAG;

    private String mPackageUrl = null;
    private String mPackageDescUrl = null;
    private String mPackageMD5 = null;
    private String mPackageVerCode = null;

    public AUVersionInfoParser(Context context) {
    }

    /**
     * Tries info_url, then the cached url that worked last time.
     * @return 0, or a FailedReason code (also recorded there)
     */
    public int parseVersionInfo(String info_url, String cached_url) throws Exception {
        // The cached url is tried only when the first try failed, and only if it is set and
        // differs from info_url. Its result, success or failure, is the one returned.
        int ret = parseFrom(info_url);
        if (ret != 0 && cached_url != null && !cached_url.isEmpty() && !cached_url.equals(info_url)) {
            Log.w(TAG, "version info from " + info_url + " failed, try the cached " + cached_url);
            ret = parseFrom(cached_url);
        }
        return ret;
    }

    private int parseFrom(String url) {
        if (url == null || url.isEmpty()) {
            FailedReason.setApkFailedReason(FailedReason.FAILED_REASON_invalid_argus, "no version info url");
            return FailedReason.FAILED_REASON_invalid_argus;
        }
        String text;
        try {
            text = GetUpdateInfo.getVersionDetail(url);
        } catch (Exception e) {
            // Any failure of the fetch counts as a network problem, with the url added to the
            // recorded reason.
            FailedReason.setApkFailedReason(FailedReason.FAILED_REASON_net_issue, e + " VersionInfoUrl:" + url);
            return FailedReason.FAILED_REASON_net_issue;
        }
        try {
            JSONObject info = new JSONObject(text);
            String vercode = info.getString("version_code").trim();
            // Parsed only to reject text that is not a number or is beyond int range, such as
            // "12a" or "99999999999"; the trimmed text is what gets stored.
            Integer.parseInt(vercode);     // must be a decimal number
            String md5 = info.getString("md5").trim();
            URL base = new URL(url);
            mPackageUrl = new URL(base, info.getString("apk_url")).toString();
            String desc_url = info.optString("desc_url", "");
            // A missing or empty desc_url leaves the description url null.
            mPackageDescUrl = desc_url.isEmpty() ? null : new URL(base, desc_url).toString();
            mPackageMD5 = md5;
            mPackageVerCode = vercode;
        } catch (JSONException | NumberFormatException | MalformedURLException e) {
            FailedReason.setApkFailedReason(FailedReason.FAILED_REASON_json_issue, e + " VersionInfoUrl:" + url + " text:" + text);
            return FailedReason.FAILED_REASON_json_issue;
        }
        Log.i(TAG, "version info: vercode=" + mPackageVerCode + " url=" + mPackageUrl + " md5=" + mPackageMD5);
        return 0;
    }

    public String getPackageUrl() {
        return mPackageUrl;
    }

    public String getPackageDescUrl() {
        return mPackageDescUrl;
    }

    public String getPackageMD5() {
        return mPackageMD5;
    }

    public String getPackageVerCode() {
        return mPackageVerCode;
    }
}
