/*
 * Streams a URL into a file on a background thread and reports progress, completion or an error
 * code through StatusCallback. The constructor captures the creating thread's Looper and then
 * starts the thread. download does the work and passes each callback to report, which posts it to
 * that Looper or runs it inline.
 */
package cn.seldanix.process_utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url to savePath on its own thread; the constructor starts it. Exactly one of onDone
 * and onError ends each download; after an error no file is left at savePath. The callbacks run
 * on the thread that made the object when it has a Looper, else on the download thread.
 */
public class HttpDownload {
	private static final String TAG = "HttpDownload";
	private static final int TIMEOUT_MS = 10000;

	public static final int ERROR_NET = 1;
	public static final int ERROR_HTTP_STATUS = 2;
	public static final int ERROR_IO = 3;

	public interface StatusCallback {
		void onProgress(double percent);
		void onDone();
		void onError(int errorCode);
	}

	private final String mUrl;
	private final String mSavePath;
	private final StatusCallback mCallback;
	private final Handler mCallbackHandler;

	public HttpDownload(String url, String savePath, StatusCallback cb) {
		mUrl = url;
		mSavePath = savePath;
		mCallback = cb;
		Looper looper = Looper.myLooper();
		mCallbackHandler = looper != null ? new Handler(looper) : null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}, "HttpDownload").start();
	}

	private void download() {
		File file = new File(mSavePath);
		// Stays ERROR_NET for a failure before the body is read, including the directory step and
		// getInputStream; it becomes ERROR_HTTP_STATUS on a non-200 status and ERROR_IO from the
		// file write on.
		int error = ERROR_NET;
		HttpURLConnection conn = null;
		try {
			File parent = file.getParentFile();
			if (parent != null) {
				DiskIOUtils.createDir(parent.getAbsolutePath());
			}
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setUseCaches(false);
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				error = ERROR_HTTP_STATUS;
				throw new IOException("HTTP " + status);
			}
			// getContentLength gives -1 when the server sends no length; percent then stays 0, and
			// the length check after the loop is skipped.
			long total = conn.getContentLength();
			InputStream is = conn.getInputStream();
			error = ERROR_IO;
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				long count = 0;
				double last_percent = 0;
				int n;
				reportProgress(0);
				while ((n = is.read(buf)) > 0) {
					out.write(buf, 0, n);
					count += n;
					// reported at every whole percent step
					double percent = total > 0 ? count * 100.0 / total : 0;
					// E.g. with total 1,000,000, the first 8192-byte read gives 0.8192 and is not
					// reported, and the second gives 1.6384 and is. The second clause reports the
					// end even when it is less than one percent past the last report.
					if (percent - last_percent >= 1 || (percent == 100 && last_percent < 100)) {
						reportProgress(percent);
						last_percent = percent;
					}
				}
				if (total > 0 && count != total) {
					throw new IOException("got " + count + " of " + total + " bytes");
				}
			} finally {
				out.close();
				is.close();
			}
			report(new Runnable() {
				@Override
				public void run() {
					mCallback.onDone();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "download " + mUrl + " failed: " + e);
			DiskIOUtils.deleteFileOrDir(mSavePath);
			final int error_code = error;
			report(new Runnable() {
				@Override
				public void run() {
					mCallback.onError(error_code);
				}
			});
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void reportProgress(final double percent) {
		report(new Runnable() {
			@Override
			public void run() {
				mCallback.onProgress(percent);
			}
		});
	}

	/**
	 * With no callback nothing is reported. Without a Looper, callbacks run on the download thread
	 * between reads, so a slow onProgress slows the download.
	 */
	private void report(Runnable r) {
		if (mCallback == null) {
			return;
		}
		if (mCallbackHandler != null) {
			mCallbackHandler.post(r);
		} else {
			r.run();
		}
	}
}
