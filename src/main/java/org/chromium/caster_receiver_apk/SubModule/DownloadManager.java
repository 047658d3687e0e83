/*
 * Uses the MTDownloader singleton to start file downloads, expose pause, resume, retry, delete and
 * status to JavaScript, and install finished APKs. restoreDownloadList must run first to create
 * the cache download directory and initialise MTDownloader. downloadFile checks the configuration,
 * renames .qkpa names to .apk, shows a toast and starts the task with mMTDlListener. On finish,
 * the listener shows the app label for APKs and can install automatically. Status queries turn
 * tokens into a JSON array string through getItemsInfo, and all toasts are suppressed in silent
 * mode.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.seldanix.mtdownloader.MTDownloader;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.process_utils.PackageUtils;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.tvapp88888888.ximalayafm.R;

import java.io.File;
import java.util.Set;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.userlog.UserLog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {
    private static final String TAG = "DownloadManager";


    /**
     * One listener serves every download this class starts. Progress is ignored and errors are
     * only logged.
     */
    private MTDownloader.Listener mMTDlListener = new MTDownloader.Listener() {
        @Override
        public void onProgressUpdate(String token, long done, long total) {
        }

        @Override
        public void onFinish(String token) {
            MTDownloader.Info info = MTDownloader.getInstance().stat(token);
            String download_file_name = info.name;
            //解析安装包文件，获得应用名，供showToast使用
            if (isAppInstallPackage(download_file_name)) {
                // The APK path is the task's location and name joined with "/". If no label can be
                // read, the file name is kept.
                String app_name = PackageUtils.getAppNameFromApk(mTvMain.getApplicationContext(), info.location + "/"+info.name);
                if (app_name != null) {
                    download_file_name = app_name;
                }
            }
            showToast(R.string.download_finished, download_file_name + " ");

            if(mAutoInstallAfterDownloaded) {
                // Auto-install goes through the same path as a JavaScript install request,
                // including the keep-alive call.
                installDownloadApk(token);
            }

            Log.i(TAG, "onFinish to download token:" + token + " filename:" + download_file_name);
        }

        @Override
        public void onError(String token, int errCode) {
            Log.i(TAG, "onError to download " + token + " errcode:" + errCode);
        }
    };

    private TvMainActivity mTvMain = null;
    private boolean mAutoInstallAfterDownloaded = false;
    private boolean mDownloadSilent = false;
    private ApkInstaller mApkInstaller = null;
    /**
     * Number of threads requested for each download passed to MTDownloader.start.
     */
    private int mDownloadThreadsCount = 2;

    public DownloadManager(TvMainActivity tv_main, boolean download_silent, boolean auto_install) {
        Log.i(TAG, "This is new DownloadManager... version 3");
        mTvMain = tv_main;
        mDownloadSilent = download_silent;
        mAutoInstallAfterDownloaded = auto_install;
    }


    public void restoreDownloadList() {
        //需要额外创建缓存目录下的download目录
        String download_dir = mTvMain.getApplicationContext().getCacheDir().getAbsolutePath() + "/download/";
        try {
            DiskIOUtils.createDir(download_dir);
            //权限设为0755：安装器可读，其他应用不可写
            DiskIOUtils.chmod(new File(download_dir), 0755);
        } catch (Exception e) {
            Log.e(TAG, "create download dir failed: " + download_dir);
            // On failure, MTDownloader is left uninitialised.
            return;
        }

        MTDownloader.getInstance().initial(mTvMain.getActualActivity(), download_dir, 172800000L); //下载过期时间48小时。
        // At most two download tasks run at the same time.
        MTDownloader.getInstance().setGlobalTaskLimit(2);
    }

    /*
    * 启动下载。
    */
    public void downloadFile(String download_url, String origin_download_url, final String suggest_file_name_origin, String mime_type, long total_size_bytes) {
        if (ReleaseTvConfig.getConfig(mTvMain.getApplicationContext()).mDownloadEnable == false) {
            Log.e(TAG, "downloadFile(): download is disabled by configuration");
            return;
        }

        //suggest_file_name需要后处理
        String suggest_file_name = suggest_file_name_origin.matches(".+\\.qkpa$") ? suggest_file_name_origin.replaceFirst("\\.qkpa$", ".apk") : suggest_file_name_origin;
        showToast(R.string.download_starting, suggest_file_name);

        Log.i(TAG, "download_url=" + download_url + " origin_download_url=" + origin_download_url + " suggest_name=" + suggest_file_name + " mime_type=" + mime_type + " total_size_bytes=" + total_size_bytes);

        UserLog.packUserLogMessage(UserLog.USER_ACTION_APK_DOWNLOAD, 0.0F, "0", suggest_file_name, "", true);

        // download_url is only logged; the task fetches origin_download_url. A negative return
        // means the start failed, which is only logged.
        int ret = MTDownloader.getInstance().start(origin_download_url, suggest_file_name, mDownloadThreadsCount, mMTDlListener, null);
        if (ret < 0) {
            Log.e(TAG, "Failed to start download " + origin_download_url);
        }
    }

    @JavascriptInterface
    public void pauseDownload(String item_token) {
        //TODO 后续可以传回错误信息
        MTDownloader.getInstance().pause(item_token);
    }

    @JavascriptInterface
    public void resumeDownload(String item_token) {
        //TODO 后续可以传回错误信息
        MTDownloader.getInstance().resume(item_token);
    }

    @JavascriptInterface
    public void retryDownload(String item_token) {
        //TODO 后续可以传回错误信息
        MTDownloader.getInstance().start(item_token, null);
    }

    @JavascriptInterface
    public void deleteDownloadItem(String item_token) {
        //TODO 后续可以传回错误信息
        MTDownloader.getInstance().delete(item_token);
    }

    @JavascriptInterface
    public String getItemInfo(String jsonarray_tokens) {
        String retval = null;
        try {
            JSONArray token_array = new JSONArray(jsonarray_tokens);
            String[] tokens = new String[token_array.length()];
            for (int idx = 0; idx < token_array.length(); ++idx) {
                tokens[idx] = token_array.optString(idx);
            }
            retval = getItemsInfo(tokens);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retval;
    }

    @JavascriptInterface
    public String getAllDownloadInfos() {
        String retval = null;
        try {
            //将所有下载中的列表返回
            Set<String> token_set = MTDownloader.getInstance().getIdList();
            // A zero-length array lets toArray allocate one of exactly the set's size.
            String[] tokens = token_set.toArray(new String[0]);
            retval = getItemsInfo(tokens);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retval;
    }


    @JavascriptInterface
    public void installDownloadApk(String item_token) {
        MTDownloader.Info info = MTDownloader.getInstance().stat(item_token);
        if (info == null) {
            Log.e(TAG, "can't found details of " + item_token);
            return;
        }

        // The installer is created lazily under a class lock, and the second null check stops two
        // threads from both creating it.
        if (mApkInstaller == null) {
            //懒加载ApkInstaller
            synchronized (ApkInstaller.class) {
                if (mApkInstaller == null)
                    mApkInstaller = new ApkInstaller(mTvMain.getActualActivity());
            }
        }

        //安装过程中保持TvMain在暂停时存活
        mTvMain.keepAliveWhenPaused();

        // Passes the local file path, the source URL and the original name of the download.
        mApkInstaller.installDownloadApk(info.location + "/" + info.name, info.url, info.origin_name);
    }

    //----------------------------------------------------------------------
    //内部工具函数
    //----------------------------------------------------------------------
    private String getItemsInfo(String[] tokens) {
        JSONArray items_info = new JSONArray();
        // Tokens that stat does not know are skipped, so the output can be shorter than the input.
        for (int idx = 0; idx < tokens.length; ++idx) {
            MTDownloader.Info info = MTDownloader.getInstance().stat(tokens[idx]);
            if (info == null) {
                continue; // deleted or unknown token
            }
            JSONObject item = new JSONObject();
            try {
                item.put("token", info.token);
                item.put("name", info.name);
                item.put("downloaded", info.downloaded);
                item.put("length", info.length);
                item.put("chunked", info.chunked);
                item.put("speed", info.speed);
                item.put("location", info.location);
                // Precedence is error, then finished, then pending, then running, otherwise idle.
                // A task with a nonzero errCode reports "error" even if it is finished.
                String status = "idle";
                if (info.errCode != 0) {
                    status = "error";
                } else if (info.finished) {
                    status = "finished";
                } else if (info.pending) {
                    status = "pending";
                } else if (info.running) {
                    status = "running";
                }
                item.put("status", status);
                items_info.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items_info.toString();
    }

    private void showToast(final int resid, final String filename) {
        // Silent mode drops every toast, both start and finish.
        if (mDownloadSilent) {
            return;
        } else {
            Handler handler = new Handler(Looper.getMainLooper()); //切换至主线程显示toast
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String download_start_text = mTvMain.getActualActivity().getResources().getString(resid);
                    // The "AAAA" token in the resource string is replaced by the file or app name.
                    download_start_text = download_start_text.replace("AAAA", filename);
                    Toast toast_view = Toast.makeText(mTvMain.getActualActivity(), download_start_text, Toast.LENGTH_LONG);
                    toast_view.show();
                }
            });
        }
    }

    private boolean isAppInstallPackage(String file_name) {
        // Case-sensitive, and needs at least one character before ".apk", so "a.APK" and ".apk" do
        // not match.
        return file_name.matches(".+\\.apk$");
    }
}
