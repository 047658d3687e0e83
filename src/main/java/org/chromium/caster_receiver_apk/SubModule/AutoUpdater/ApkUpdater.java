/*
 * Checks a server version description for a newer APK, downloads it through the bridge client,
 * verifies its MD5 and marks it executable. onCheckUpdate parses the version info and then reports
 * one of three outcomes: no update is needed, a file verified on an earlier run is ready, or the
 * download should start from progress zero. onProcessUpdate applies an hourly probability
 * schedule, starts the download, blocks on mDownloadWaitFlag until the listener calls
 * notifyDownloadEnd, then validates the file. setBaseInfo must run first because it fixes the
 * cache directory and local path, and the parser-based getters need onCheckUpdate to have run.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.content.Context;
import android.util.Log;

import cn.seldanix.base.GetUpdateInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AUVersionInfoParser;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_common.base_utils.FileUtils;
import cn.seldanix.process_utils.CurrentAppVersion;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApkUpdater extends AutoUpdater {

    private static final String TAG = "AutoUpdater";

    private static final int DOWNLOAD_RETRY_MAX = 10;   // 等待服务连接的最大重试次数

    public static final String LOCAL_APKNAME = "SeldaNix_TV.apk";

    /**
     * Both end callbacks go through notifyDownloadEnd, with 0 meaning success, so the thread
     * blocked in waitDownloadEnd wakes on either outcome.
     */
    private SeldaNixTvBridgeClient.DownloadStatusListener mUpdateDownloadListener = new SeldaNixTvBridgeClient.DownloadStatusListener() {
        @Override
        public void onProgressUpdate(double percent) {
            // Treats percent as a fraction, scales it and adds 2, capped at 100: 0.5 gives 52,
            // while 0.99 gives 101, which is clamped to 100.
            double progress = percent * 100 + 2;
            if (progress > 100) {
                progress = 100;
            }
            Log.d(TAG, "SeldaNixTvBridgeClient.DownloadStatusListener progress="+progress);
            refrashUpdateProgress(progress);
        }

        @Override
        public void onFinished() {
            notifyDownloadEnd(0);
        }

        @Override
        public void onFailed(int failed_reason) {
            notifyDownloadEnd(failed_reason);
        }
    };
    private SeldaNixTvBridgeClient mSeldaNixTvBridgeClient = null;
    /**
     * Replaced on every onCheckUpdate; the download URL, MD5 and version code used later all come
     * from the latest parse.
     */
    AUVersionInfoParser mVerInfoParser = null;
    /**
     * Passed to downloadFile as-is; the resume flag below is passed inverted.
     */
    private int mDownloadSpeed = -1;
    private boolean mResumFromBreakpoint = true;
    /**
     * Doubles as the lock for the download handshake: 0 means idle, a positive value means a
     * thread is waiting, and -2 means the download has ended.
     */
    private AtomicInteger mDownloadWaitFlag = null;
    /**
     * Counts five-second polls for the bridge proxy; nonzero means a start chain is still running.
     * It is volatile because background threads write it.
     */
    private volatile int mDownloadRetry = 0;
    private int mDownloadFailedReason = 0;
    private String mNewApkLocalPath = null;     // new apk local path

    public ApkUpdater() {
        mDownloadWaitFlag = new AtomicInteger(0);
    }

    public void setBaseInfo(Context context, boolean disable_upgrade, SeldaNixTvBridgeClient bridge_client) {
        super.setBaseInfo(context, disable_upgrade);
        // The local APK path on the next line is built from this directory, so both change
        // together.
        mCacheDir = AutoUpdateBaseInfo.getAutoUpdateCacheDir(mContext) + "/apk_update/";
        mSeldaNixTvBridgeClient = bridge_client;
        mNewApkLocalPath = mCacheDir + LOCAL_APKNAME;
    }

    public void resetDownloadInfo(int download_speed, boolean resume_from_breakpoint) {
        mDownloadSpeed = download_speed;
        mResumFromBreakpoint = resume_from_breakpoint;
        // Passing restart_only=true restarts only when a thread is already blocked waiting, so new
        // settings alone never begin a download.
        startDownloadIfNeeded(true, false);
    }

    public String getNewApkLocalPath() {
        return mNewApkLocalPath;
    }

    public String getNewApkDownloadUrl() {
        // Throws a NullPointerException if onCheckUpdate has not yet created the parser.
        return mVerInfoParser.getPackageUrl();
    }

    public String getNewVersionDetails() {
        String newapk_details = null;
        try {
            newapk_details = GetUpdateInfo.getVersionDetail(mVerInfoParser.getPackageDescUrl());
        } catch (Exception e) {
            Log.e(TAG, "getNewVersionDetail(): failed to get info from server");
        }
        // Stays null when the detail fetch throws.
        return newapk_details;
    }

    @Override
    protected void onCheckUpdate(boolean force_update) {
        Log.d(TAG, "ApkUpdater.onCheckUpdate() "+force_update);
        mVerInfoParser = new AUVersionInfoParser(mContext);
        // 1, parse info from server
        String info_url = AutoUpdateConfig.getInstance().getApkUpdateVersionInfoUrl();
        String cached_url = DyLoadConstantsDup.getDyLoadProp(mContext, "apkupdate_cached_versioninfo_url");
        int ret = 0;
        try {
            // A nonzero result is a FailedReason code; the cached URL is passed in alongside the
            // configured one.
            ret = mVerInfoParser.parseVersionInfo(info_url, cached_url);
        } catch (Exception e) {
            e.printStackTrace();
            ret = FailedReason.FAILED_REASON_exception;
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw, true));

            FailedReason.setApkFailedReason(ret, sw.toString() + " VersionInfoUrl:" + info_url);
        }
        if (ret != 0) {
            // info url error, remove last info url from cache
            DyLoadConstantsDup.setDyLoadProp(mContext, "apkupdate_cached_versioninfo_url", null);
            updateFailedNotify(ret);
        } else {
            // The URL is remembered only after a successful parse.
            DyLoadConstantsDup.setDyLoadProp(mContext, "apkupdate_cached_versioninfo_url", info_url);

            // 2, compare version code
            int curr_vercode = CurrentAppVersion.getLauncherVerCode(mContext);
            int new_vercode = Integer.parseInt(mVerInfoParser.getPackageVerCode());
            // A forced update proceeds even when the server version is equal to or older than the
            // installed one.
            if (new_vercode <= curr_vercode && !force_update) {
                noNeedUpdateNotify();
            } else {
                // 3, check the apk saved at the prev time, if it is right, it is ready already
                int saved_vercode = -1;
                // With nothing saved, saved_vercode stays -1, so it cannot match a real version
                // code.
                String saved_vercode_str = DyLoadConstantsDup.getSeldaNixCoreNewApkVerCode(mContext);
                if (saved_vercode_str != null) {
                    saved_vercode = Integer.parseInt(saved_vercode_str);
                }

                // Short-circuit order means the MD5 check and chmod run only when the saved
                // version matches and is newer, for example saved 12, new 12 and current 11.
                if (saved_vercode == new_vercode && saved_vercode > curr_vercode
                        && checkNewApkMd5() && setPermission()) {
                    readyAtPrevTimeNotify();
                } else {
                    refrashUpdateProgress(0);
                }
            }
        }
    }

    @Override
    protected void onProcessUpdate() {
        refrashUpdateProgress(0);
        // Returns a nonzero code when the random draw falls outside the current hour's
        // probability.
        int ret = checkDownloadPackageNow();
        if (ret != 0) {
            updateFailedNotify(ret);
        } else if (startDownloadIfNeeded(false, true) != 0) {
            updateFailedNotify(mDownloadFailedReason);
        } else {
            // block until the download listener reports the end
            waitDownloadEnd();
            Log.i(TAG, "new apk download end");
            if (mDownloadFailedReason != 0) {
                updateFailedNotify(mDownloadFailedReason);
            } else {
                boolean bret = checkNewApkMd5();
                if (!bret) {
                    ret = FailedReason.FAILED_REASON_md5_failed;
                    File newapk = new File(mNewApkLocalPath);
                    FailedReason.setApkFailedReason(ret, "path:" + mNewApkLocalPath + ", size:" + newapk.length());
                    updateFailedNotify(ret);
                    // The rejected file is deleted so it is neither resumed nor reported as ready
                    // on a later check.
                    DiskIOUtils.deleteFileOrDir(mNewApkLocalPath);
                } else if (!setPermission()) {
                    ret = FailedReason.FAILED_REASON_file_issue;
                    FailedReason.setApkFailedReason(ret, "failed to chmod: " + mNewApkLocalPath);
                    updateFailedNotify(ret);
                    DiskIOUtils.deleteFileOrDir(mNewApkLocalPath);
                } else {
                    // The version code is saved only after the MD5 check and chmod pass, which
                    // lets the next onCheckUpdate report the file as already ready.
                    DyLoadConstantsDup.setSeldaNixCoreNewApkVerCode(mContext, mVerInfoParser.getPackageVerCode());
                }
            }
        }
    }

    /**
     *  check by the schedule's probability whether to download now
     */
    private int checkDownloadPackageNow() {
        int ret = 0;
        JSONArray schedule = AutoUpdateConfig.getInstance().getApkUpdateVersionInfoSchedule();
        // An absent or empty schedule always allows the download.
        if (schedule != null && schedule.length() != 0) {
            int probability = 100;
            int currhour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            for (int idx = 0; idx < schedule.length(); idx++) {
                JSONObject item = schedule.optJSONObject(idx);
                if (item != null) {
                    int starttime = item.optInt("starttime", -1);
                    int endtime = item.optInt("endtime", -1);
                    // The first entry whose [starttime, endtime) range holds the current hour
                    // wins. An entry missing either bound gets -1 for both and never matches, and
                    // a range such as 22 to 2 never matches either.
                    if (currhour >= starttime && currhour < endtime) {
                        probability = item.optInt("probability", 100);
                        break;
                    }
                }
            }

            double random = Math.random() * 100;
            // Math.random()*100 lies in [0,100): with probability 30, a draw of 42.7 refuses the
            // download, while 100 always allows it.
            if (random < probability) {
                // download immediately
            } else {
                ret = FailedReason.FAILED_REASON_outof_probability;

                String failed_desc = "currtime:" + new SimpleDateFormat("yyyy/MM/dd.HH:mm:ss", Locale.getDefault()).format(new Date())
                        + " schedule:" + schedule.toString()
                        + " random:" + random;
                FailedReason.setApkFailedReason(ret, failed_desc);
            }
        }
        return ret;
    }

    private void waitDownloadEnd() {
        try {
            synchronized (mDownloadWaitFlag) {
                // If notifyDownloadEnd already ran, the flag is -2 and the increment gives -1, so
                // this returns at once instead of waiting for a notify that has already happened.
                if (mDownloadWaitFlag.incrementAndGet() > 0) {
                    Log.w(TAG, "mDownloadWaitFlag.wait()");
                    mDownloadWaitFlag.wait();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyDownloadEnd(int failed_reason) {
        synchronized (mDownloadWaitFlag) {
            mDownloadFailedReason = failed_reason;
            // Setting -2 both marks the end for a late waitDownloadEnd and stops
            // startDownloadIfNeeded from restarting until a reset.
            mDownloadWaitFlag.set(-2);
            mDownloadWaitFlag.notify();
            Log.w(TAG, "mDownloadWaitFlag.notify()");
        }
    }

    /**
     *
     * @param restart_only   only start when someone is already waiting for the download
     * @param reset_wait_flag  reset wait flag
     */
    private int startDownloadIfNeeded(boolean restart_only, boolean reset_wait_flag) {
        synchronized (mDownloadWaitFlag) {
            if (reset_wait_flag) mDownloadWaitFlag.set(0); // reset waiting before the thread starting
            int flag = mDownloadWaitFlag.get();
            // With a reset and restart_only=false, flag 0 passes and the download starts. With
            // restart_only=true, only a positive flag, meaning a thread is waiting, passes. A flag
            // of -2 never passes.
            if (flag >= 0 && (flag != 0 || !restart_only)) {
                Log.i(TAG, "start to try to download=" + mVerInfoParser.getPackageUrl());
                if (mDownloadRetry != 0) {
                    // 说明是有处理还在进行
                    Log.w(TAG, "startOrDelayDownload() is processing or failed, ignore this time. retry: "+mDownloadRetry);
                } else {
                    // The reason is cleared before starting so a failure left over from an earlier
                    // attempt is not read after this download ends.
                    mDownloadFailedReason = 0;
                    startOrDelayDownload();
                }
            }
        }
        return 0;
    }

    private void startOrDelayDownload() {
        mDownloadRetry++;
        // Polls 1 to 10 each wait five seconds when the proxy is missing, so the eleventh call,
        // roughly fifty seconds in, gives up.
        if (mDownloadRetry > DOWNLOAD_RETRY_MAX ) {
            Log.e(TAG, "failed to waiting connect to service, be retry max times.");
            mDownloadRetry = 0; // a later update tries again
            int ret = FailedReason.FAILED_REASON_serviceconn_issue;
            FailedReason.setApkFailedReason(ret, "failed to waiting connect to service, be retry max times. max="+DOWNLOAD_RETRY_MAX);
            // Routing the failure through the listener sets the reason and wakes the thread
            // blocked in waitDownloadEnd.
            mUpdateDownloadListener.onFailed(ret);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The proxy is checked on a new thread so the five-second sleep below never
                    // blocks the caller.
                    if (mSeldaNixTvBridgeClient.getLoadedBridgeProxy() != null) {
                        Log.i(TAG, "download start. download="+mVerInfoParser.getPackageUrl()
                                +" local_path="+mCacheDir+" apkname="+LOCAL_APKNAME);
                        Log.i(TAG, "download start. speed="+mDownloadSpeed+" resume_from_breakpoint="+mResumFromBreakpoint);
                        // The trailing argument inverts mResumFromBreakpoint, so resuming
                        // corresponds to passing false.
                        mSeldaNixTvBridgeClient.downloadFile(mVerInfoParser.getPackageUrl(), LOCAL_APKNAME, mCacheDir, mUpdateDownloadListener,
                                mDownloadSpeed, 1, !mResumFromBreakpoint);
                        // Clearing the counter lets a later startDownloadIfNeeded launch a new
                        // chain.
                        mDownloadRetry = 0;
                    } else {
                        Log.w(TAG, "delay to download "+mVerInfoParser.getPackageUrl()+", wait service connected, retry:"+mDownloadRetry);
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                        }
                        // Each retry recurses through startOrDelayDownload, which increments the
                        // counter and starts a fresh thread.
                        startOrDelayDownload();
                    }
                }
            }).start();
        }
    }

    private boolean checkNewApkMd5() {
        boolean ret = false;
        try {
            // Any exception, such as an unreadable file, counts as a mismatch.
            ret = FileUtils.checkMD5Sum(mNewApkLocalPath, mVerInfoParser.getPackageMD5());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private boolean setPermission() {
        boolean ret = false;
        try {
            // Octal 0755 gives the owner rwx and everyone else rx; any exception makes this method
            // return false.
            DiskIOUtils.chmod(mNewApkLocalPath, 0755);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
