/*
 * Holds the update URLs and the download schedule for the updaters. Each initial() call rebuilds
 * all three values from the release config and any debug overrides, and the getters return null
 * until the first call.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.process_utils.ReleaseTvConfig;

import org.chromium.content.browser.QCastContentViewProxy;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The update server addresses and the download schedule, taken from the release config once per check.
 */
public class AutoUpdateConfig {

    private static final String TAG = "AutoUpdateConfig";

    /**
     * One shared config: DiffUpdater reads its diff list URL through getInstance().
     */
    private static AutoUpdateConfig sInstance = null;

    private String mApkUpdateVersionInfoUrl = null;
    private String mDiffUpdateListUrl = null;
    private JSONArray mApkUpdateVersionInfoSchedule = null;

    public static synchronized AutoUpdateConfig getInstance() {
        if (sInstance == null) {
            sInstance = new AutoUpdateConfig();
        }
        return sInstance;
    }

    /**
     * @param product_group  null for the default group; any other group asks the server for its own version info
     */
    public void initial(Context context, String product_group, QCastContentViewProxy proxy) {
        ReleaseTvConfig config = ReleaseTvConfig.getConfig(context);
        String info_url = config.mApkUpdateVersionInfoUrl;
        // An empty or missing URL is left as it is. With group "tv", "a/info?x=1" becomes
        // "a/info?x=1&group=tv", with the value encoded by Uri.
        if (info_url != null && !info_url.isEmpty() && product_group != null) {
            info_url = Uri.parse(info_url).buildUpon().appendQueryParameter("group", product_group).build().toString();
        }
        mApkUpdateVersionInfoUrl = info_url;
        mDiffUpdateListUrl = config.mDiffUpdateListUrl;

        // A debug schedule, when set, wins over the config's apk_update_schedule entry.
        String schedule = AutoUpdateBaseInfo.getApkUpdateDebugSchedule(context);
        if (schedule == null || schedule.isEmpty()) {
            schedule = config.getString("apk_update_schedule", "");
        }
        // Cleared first so that a schedule from an earlier call does not survive a blank or
        // unparsable one; a parse failure only logs.
        mApkUpdateVersionInfoSchedule = null;
        if (schedule != null && !schedule.trim().isEmpty()) {
            try {
                mApkUpdateVersionInfoSchedule = new JSONArray(schedule);
            } catch (JSONException e) {
                Log.e(TAG, "bad apk update schedule: " + schedule);
            }
        }
        Log.i(TAG, "initial(): info_url=" + mApkUpdateVersionInfoUrl + " diff_url=" + mDiffUpdateListUrl
                + " schedule=" + mApkUpdateVersionInfoSchedule);
    }

    public String getApkUpdateVersionInfoUrl() {
        return mApkUpdateVersionInfoUrl;
    }

    public String getDiffUpdateListUrl() {
        return mDiffUpdateListUrl;
    }

    public JSONArray getApkUpdateVersionInfoSchedule() {
        return mApkUpdateVersionInfoSchedule;
    }

    /**
     * Not cached: it asks the base info for the directory on every call.
     */
    public String getAutoUpdateCacheDir(Context context) {
        return AutoUpdateBaseInfo.getAutoUpdateCacheDir(context);
    }
}
