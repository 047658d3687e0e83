// Stand-in for the TV bridge service, a separate component on the device that
// com.seldanix.service_client.SeldaNixTvBridgeClient loads. Only its download part is replaced: a real
// HTTP download with resume, a speed cap that can change while it runs, and progress.
package com.seldanix.tvbridge;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class TvBridgeProxy {
    private static final String TAG = "TvBridgeProxy";

    public static final int ERROR_NET = 1;
    public static final int ERROR_HTTP_STATUS = 2;
    public static final int ERROR_IO = 3;

    public interface DownloadCallback {
        void onProgress(long done, long total);
        void onDone();
        void onError(int error);
    }

    private final Map<String, Task> mTasks = new HashMap<String, Task>();

    public TvBridgeProxy(Context context) {
    }

    /**
     * Starts a download to target (through target.part). For a target that is downloading, only the
     * speed and the callback change.
     * @param speed_kbps  KB/s, or <= 0 for no limit
     * @param restart     drop a partial file instead of resuming it
     */
    public void download(String url, File target, int speed_kbps, boolean restart, DownloadCallback cb) {
        synchronized (mTasks) {
            Task task = mTasks.get(target.getAbsolutePath());
            if (task != null) {
                task.setSpeed(speed_kbps, cb);
                return;
            }
            task = new Task(url, target, restart);
            task.setSpeed(speed_kbps, cb);
            mTasks.put(target.getAbsolutePath(), task);
            new Thread(task, "TvBridgeDownload").start();
        }
    }

    private class Task implements Runnable {
        private final String mUrl;
        private final File mTarget;
        private final boolean mRestart;
        private int mSpeed;
        private DownloadCallback mCallback;
        private long mWindowStart;
        private long mWindowBytes;

        Task(String url, File target, boolean restart) {
            mUrl = url;
            mTarget = target;
            mRestart = restart;
        }

        synchronized void setSpeed(int speed_kbps, DownloadCallback cb) {
            mSpeed = speed_kbps;
            mCallback = cb;
            mWindowStart = System.nanoTime() / 1000000;
            mWindowBytes = 0;
        }

        private synchronized long throttle(int len) {
            mWindowBytes += len;
            if (mSpeed <= 0) {
                return 0;
            }
            long due = mWindowStart + mWindowBytes * 1000 / (mSpeed * 1024L);
            return due - System.nanoTime() / 1000000;
        }

        private synchronized DownloadCallback callback() {
            return mCallback;
        }

        @Override
        public void run() {
            int error = 0;
            long reported = -1;
            File part = new File(mTarget.getPath() + ".part");
            HttpURLConnection conn = null;
            try {
                mTarget.getParentFile().mkdirs();
                if (mRestart) {
                    part.delete();
                }
                long offset = part.length();
                conn = (HttpURLConnection) new URL(mUrl).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                if (offset > 0) {
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    offset = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    Log.e(TAG, "HTTP " + code + " for " + mUrl);
                    error = ERROR_HTTP_STATUS;
                    return;
                }
                long length = conn.getContentLengthLong();
                long total = length < 0 ? -1 : offset + length;
                long done = offset;
                InputStream in = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(part, offset > 0);
                try {
                    byte[] buf = new byte[4096];
                    int len;
                    callback().onProgress(done, total);
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                        done += len;
                        if (total > 0 && (done - reported) * 100 >= total) {
                            reported = done;
                            callback().onProgress(done, total);
                        }
                        long wait = throttle(len);
                        if (wait > 0) {
                            try {
                                Thread.sleep(wait);
                            } catch (InterruptedException e) {
                                throw new IOException(e);
                            }
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (total >= 0 && done != total) {
                    Log.e(TAG, "short download " + done + "/" + total + " " + mUrl);
                    error = ERROR_NET;
                    return;
                }
                if (reported != done) {
                    callback().onProgress(done, done);
                }
                mTarget.delete();
                if (!part.renameTo(mTarget)) {
                    error = ERROR_IO;
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "download " + mUrl + ": " + e);
                error = ERROR_IO;
            } catch (IOException e) {
                Log.e(TAG, "download " + mUrl + ": " + e);
                error = ERROR_NET;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                synchronized (mTasks) {
                    mTasks.remove(mTarget.getAbsolutePath());
                }
                if (error == 0) {
                    callback().onDone();
                } else {
                    callback().onError(error);
                }
            }
        }
    }
}
