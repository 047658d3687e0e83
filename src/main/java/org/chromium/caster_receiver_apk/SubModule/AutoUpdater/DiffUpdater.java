/*
 * Implements the diff-package path of the updater base. onCheckUpdate picks the list URL, loads
 * the list and compares its version with the core version. A needed update either finds the same
 * version already kept, or leaves onProcessUpdate to clear the cache directory, download every
 * package, check each MD5 and write the list last. The check sets mCacheDir, mDiffList, mListUrl
 * and mKeptAlready, and the processing step reads them.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.util.Log;

import cn.seldanix.base.GetUpdateInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_common.base_utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the diff packages the server lists for a newer core version, checks them and keeps them
 * (with the list, as diff_ready.json) in the cache for the next start, which applies them.
 * List: {"version": N, "packages": [{"url": "relative/path", "md5": "hex"}]}
 */
public class DiffUpdater extends AutoUpdater {

    private static final String TAG = "AutoUpdater";

    public static final String READY_LIST_NAME = "diff_ready.json";

    /**
     * The parsed list; its packages array is the one handed to the download and written out as the
     * ready list.
     */
    private JSONObject mDiffList = null;
    private String mListUrl = null;
    private boolean mKeptAlready = false;

    public DiffUpdater() {
    }

    @Override
    protected void onCheckUpdate(boolean force_update) {
        // Set on every check, since both isKeptAlready and onProcessUpdate rely on it.
        mCacheDir = AutoUpdateBaseInfo.getAutoUpdateCacheDir(mContext) + "/diff_update/";
        String core_version = AutoUpdateBaseInfo.getSeldaNixCoreVersion(mContext);
        if (core_version == null) {
            // With no core version recorded there is nothing to compare with, so the check fails
            // as a first run.
            FailedReason.setDiffFailedReason(FailedReason.FAILED_REASON_first_run, "core version is not known yet");
            updateFailedNotify(FailedReason.FAILED_REASON_first_run);
            return;
        }

        // A debug URL, when set, wins over the configured one.
        mListUrl = AutoUpdateBaseInfo.getDiffUpdateDebugUrl(mContext);
        if (mListUrl == null || mListUrl.isEmpty()) {
            mListUrl = AutoUpdateConfig.getInstance().getDiffUpdateListUrl();
        }
        if (mListUrl == null || mListUrl.isEmpty()) {
            noNeedUpdateNotify();   // no diff server for this release
            return;
        }

        try {
            // Any fetch or parse error is reported as a discovery failure, with the URL in the
            // detail.
            mDiffList = new JSONObject(GetUpdateInfo.getVersionDetail(mListUrl));
        } catch (Exception e) {
            FailedReason.setDiffFailedReason(FailedReason.FAILED_REASON_discovery, e + " DiffListUrl:" + mListUrl);
            updateFailedNotify(FailedReason.FAILED_REASON_discovery);
            return;
        }
        int new_version = mDiffList.optInt("version", -1);
        JSONArray packages = mDiffList.optJSONArray("packages");
        // A missing or negative version, or no packages array, makes the list malformed.
        if (new_version < 0 || packages == null) {
            FailedReason.setDiffFailedReason(FailedReason.FAILED_REASON_json_issue, "bad diff list: " + mDiffList);
            updateFailedNotify(FailedReason.FAILED_REASON_json_issue);
            return;
        }

        // With core version "6", a list version of 7 goes on to fetch, while 6 or less ends as
        // Latest unless forced; an empty package list never fetches. A non-numeric core version
        // throws NumberFormatException, which the base reports as an exception failure.
        if (packages.length() == 0 || (new_version <= Integer.parseInt(core_version) && !force_update)) {
            noNeedUpdateNotify();
        } else {
            // packages kept at an earlier check still wait for a restart: nothing to fetch
            mKeptAlready = isKeptAlready(new_version);
            // Progress 0 moves the status to Processing, which makes the base call
            // onProcessUpdate.
            refrashUpdateProgress(0);
        }
    }

    @Override
    protected void onProcessUpdate() {
        // The status stays Processing, so the run ends as ReadyForUpdate without downloading.
        if (mKeptAlready) {
            Log.i(TAG, "diff packages are kept already: " + mCacheDir);
            return;
        }
        final JSONArray packages = mDiffList.optJSONArray("packages");
        // Deleting the whole directory also removes an old ready list, so a failed fetch cannot
        // leave one next to stale files.
        DiskIOUtils.deleteFileOrDir(mCacheDir);
        try {
            DiskIOUtils.createDir(mCacheDir);
            // Package URLs are relative to the list's directory: "a/b/list.json" gives "a/b". A
            // URL with no slash throws here and ends as a dopatch_issue failure.
            String base_url = mListUrl.substring(0, mListUrl.lastIndexOf('/'));
            int ret = AutoUpdateBaseInfo.bulkDownloadSync(packages, base_url, mCacheDir, new BulkDownload.Listener() {
                @Override
                public void onProgressChanged(long count, long size) {
                    // the mean of the packages' fractions; one not started yet counts 0
                    double sum = 0;
                    for (int idx = 0; idx < packages.length(); idx++) {
                        JSONObject info = packages.optJSONObject(idx).optJSONObject("download_info");
                        if (info != null && info.optLong("size") > 0) {
                            sum += (double) info.optLong("count") / info.optLong("size");
                        }
                    }
                    // The packages array is never empty here, because the check ends at Latest for
                    // an empty list. With two packages, one at 50 of 100 bytes and one not
                    // started, the sum is 0.5 and the progress is 0.5 * 100 / 2 = 25.
                    refrashUpdateProgress(sum * 100 / packages.length());
                }

                @Override
                public void onPortionDone(long completed, long total) {
                }

                @Override
                public void onDone(boolean success) {
                }
            });
            // A non-zero result fails the run and removes whatever was downloaded.
            if (ret != 0) {
                FailedReason.setDiffFailedReason(FailedReason.FAILED_REASON_getpatchppp_failed, "download failed: " + packages);
                updateFailedNotify(FailedReason.FAILED_REASON_getpatchppp_failed);
                DiskIOUtils.deleteFileOrDir(mCacheDir);
                return;
            }
            for (int idx = 0; idx < packages.length(); idx++) {
                JSONObject info = packages.getJSONObject(idx);
                // Reads local_path and md5 from each package entry; one mismatch discards every
                // package.
                if (!FileUtils.checkMD5Sum(info.getString("local_path"), info.getString("md5"))) {
                    FailedReason.setDiffFailedReason(FailedReason.FAILED_REASON_md5_failed, "md5 mismatch: " + info);
                    updateFailedNotify(FailedReason.FAILED_REASON_md5_failed);
                    DiskIOUtils.deleteFileOrDir(mCacheDir);
                    return;
                }
            }
            // Written only after every MD5 matched, so its presence marks a complete set for
            // isKeptAlready.
            Writer writer = new OutputStreamWriter(new FileOutputStream(mCacheDir + READY_LIST_NAME), "UTF-8");
            try {
                writer.write(mDiffList.toString());
            } finally {
                writer.close();
            }
            Log.i(TAG, "diff packages kept for the next start: " + mCacheDir);
        } catch (Exception e) {
            // Covers JSON, file and write errors here; the cache directory is removed so no
            // partial set remains.
            FailedReason.setDiffFailedReason(FailedReason.FAILED_REASON_dopatch_issue, e.toString());
            updateFailedNotify(FailedReason.FAILED_REASON_dopatch_issue);
            DiskIOUtils.deleteFileOrDir(mCacheDir);
        }
    }

    /**
     * The packages of this version were fetched and checked at an earlier check, and are still there.
     */
    private boolean isKeptAlready(int new_version) {
        try {
            JSONObject kept = new JSONObject(FileUtils.readText(new File(mCacheDir + READY_LIST_NAME)));
            // A kept set of another version does not count, and the caller then downloads afresh.
            if (kept.getInt("version") != new_version) {
                return false;
            }
            JSONArray packages = kept.getJSONArray("packages");
            for (int idx = 0; idx < packages.length(); idx++) {
                JSONObject info = packages.getJSONObject(idx);
                if (!FileUtils.checkMD5Sum(info.getString("local_path"), info.getString("md5"))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // A missing or unreadable file, bad JSON or a missing key all mean not kept, so the
            // packages are fetched again.
            return false;
        }
    }
}
