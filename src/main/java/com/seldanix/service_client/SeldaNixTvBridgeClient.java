package com.seldanix.service_client;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;

import com.seldanix.tvbridge.TvBridgeProxy;

import java.io.File;

/**
 * Client of the TV bridge service: loads its proxy and hands it downloads.
 */
public class SeldaNixTvBridgeClient {
    private static final String TAG = "SeldaNixTvBridgeClient";

    public interface DownloadStatusListener {
        void onProgressUpdate(double percent);      // 0..1
        void onFinished();
        void onFailed(int failed_reason);
    }

    private TvBridgeProxy mBridgeProxy = null;

    public SeldaNixTvBridgeClient(Context context) {
        mBridgeProxy = new TvBridgeProxy(context.getApplicationContext());
    }

    /**
     * @return the bridge proxy, or null while the service is not connected
     */
    public Object getLoadedBridgeProxy() {
        return mBridgeProxy;
    }

    /**
     * Returns at once; the listener hears the end on another thread. Asked again for a file that is
     * downloading, only the speed changes.
     * @param speed_kbps  KB/s, -1 for no limit
     * @param task_count  downloads allowed at once for this file; the bridge runs one
     * @param restart     drop a partly downloaded file instead of resuming it
     */
    public void downloadFile(String url, String file_name, String local_dir, final DownloadStatusListener listener,
            int speed_kbps, int task_count, boolean restart) {
        Log.i(TAG, "downloadFile(): " + url + " -> " + local_dir + file_name + " speed=" + speed_kbps);
        mBridgeProxy.download(url, new File(local_dir, file_name), speed_kbps, restart, new TvBridgeProxy.DownloadCallback() {
            @Override
            public void onProgress(long done, long total) {
                listener.onProgressUpdate(total > 0 ? (double) done / total : 0);
            }

            @Override
            public void onDone() {
                listener.onFinished();
            }

            @Override
            public void onError(int error) {
                Log.e(TAG, "download failed, bridge error " + error);
                switch (error) {
                    case TvBridgeProxy.ERROR_HTTP_STATUS:
                        listener.onFailed(FailedReason.FAILED_REASON_geturl_issue);
                        break;
                    case TvBridgeProxy.ERROR_IO:
                        listener.onFailed(FailedReason.FAILED_REASON_io_issue);
                        break;
                    default:
                        listener.onFailed(FailedReason.FAILED_REASON_net_issue);
                        break;
                }
            }
        });
    }
}
