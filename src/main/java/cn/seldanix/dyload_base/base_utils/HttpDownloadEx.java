/*
 * Downloads one URL to one file on a background thread that the constructor starts, so each
 * instance performs a single download. The thread deletes any existing file and streams the
 * response body to disk in 8 KB chunks. It reports progress, completion or an error through
 * StatusCallback on that same thread. waitForDone blocks on mLock until the thread sets
 * mDownloadExcuted, then returns the reason code stored by reportFatalError, or REASON_no_error if
 * none was stored. stopDownload sets a volatile flag that the copy loop checks before each read.
 */
package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownloadEx {

	private static final String TAG = "dyload";

	/**
	 * These reason codes are passed to onError and returned by waitForDone; 0 means no error was
	 * reported.
	 */
	public static final int REASON_no_error = 0;
	public static final int REASON_user_cancel = 10;
	public static final int REASON_unknown = 11;
	public static final int REASON_net_issue = 12;
	public static final int REASON_response_status_error = 13;
	public static final int REASON_file_length_zero = 14;
	public static final int REASON_io_failed = 16;
	
	/**
	 * Written by reportFatalError on the download thread, and read by waitForDone after it has
	 * acquired mLock.
	 */
	private int mErrorStatus = REASON_no_error;
	private StatusCallback mStatusCallback = null;
	private Object mStatusCallbackPriv = null;
	private String mDownloadFullpath = null;
	
	private volatile boolean mStopDownloading = false;
	
	/**
	 * Guarded by mLock and set together with notify, so a waitForDone call that arrives after the
	 * download has finished does not block.
	 */
	private boolean mDownloadExcuted = false;
	private Object mLock = null;
	
	/**
	 * The download starts immediately, so callbacks can run while the caller is still finishing
	 * construction.
	 */
	public HttpDownloadEx(final String url, final String file_name, StatusCallback callback, Object priv) {
		mLock = new Object();
		init(url, file_name, callback, priv);
	}
	
	private void init(final String url, final String file_name, StatusCallback callback, Object priv) {
		mDownloadFullpath = file_name;
		mStatusCallback = callback;
		mStatusCallbackPriv = priv;
					
		Log.i(TAG, "HttpDownload(): url=" + url + " save_full_path=" + file_name);
		
		Thread download_thread = new Thread(new Runnable() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response = null;
				int failed_reason = REASON_unknown;
				FileOutputStream fileOutputStream = null;
				
				Log.i(TAG, "HttpDownload(): downloading url=" + url + " save_full_path=" + file_name);
		    try {
		    	long count = 0;
		    	long size_rx_total = 0;
				InputStream isStream;

				// Deleting first means an earlier file at this path is gone even if the request
				// then fails.
				DiskIOUtils.deleteFileOrDir(mDownloadFullpath);
		    	
		    	// Only the connection timeout is set, to 5000 ms.
		    	httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		    	response = httpclient.execute(get);
		    	
		    	HttpEntity entity = response.getEntity();
		    	
		    	// getContentLength returns -1 when the length is unknown, and the check below
		    	// treats that the same as zero.
		    	size_rx_total = entity.getContentLength();
		    	Log.i(TAG, "downloadThread: download length=" + size_rx_total);
		    	
		    	if (response.getStatusLine().getStatusCode() == 200) {

		    		if (size_rx_total <= 0) {
		    			failed_reason = REASON_file_length_zero;
		    			throw new RuntimeException("file is incorrect!");
		    		}
		    		
		    		isStream = entity.getContent();
		    		if(isStream == null){
		    			failed_reason = REASON_io_failed;
		    			throw new RuntimeException("isStream is null");
		    		}
		    		
		    		File file = new File(mDownloadFullpath);
		    		
		    		fileOutputStream = new FileOutputStream(file);		    		
		    		
		    		byte[] buf = new byte[8192];
		    		
		    		double last_level = 0.0;
		    		
		    		reportDownloadProgress(0, size_rx_total);			    		
		    		
		    		while (!mStopDownloading) {
		    			int ch = isStream.read(buf);
		    			if (ch <= 0)
		    				break;
		    			count += ch;
		    			fileOutputStream.write(buf, 0, ch);
		    			
		    			// report progress at every 0.2% step and once more on completion
		    			double current_level = count * 1.0 / size_rx_total;
		    			// For a 10,000,000-byte body, a 0.002 step is 20,000 bytes, so with
		    			// 8192-byte reads a report goes out about every third read. The count ==
		    			// size branch sends the final full report when the last chunk is smaller
		    			// than a step.
		    			if (current_level - last_level >= 0.002) {
		    				reportDownloadProgress(count, size_rx_total);
		    				last_level = current_level;
		    			} else if (count == size_rx_total) {
		    				reportDownloadProgress(count, size_rx_total);
		    			}
				    }
		    		
		    		Log.i(TAG, "out of loop");
		    		// A stopped download reports REASON_user_cancel through onError and leaves the
		    		// partly written file on disk.
		    		if (mStopDownloading) {
		    			String errstr = makeErrorString(url, response);
		    			reportFatalError(REASON_user_cancel, errstr);
		    		} else {		    		
			    		reportFinished();
		    		}
		    		
		    		try {
			    		// This notify runs before the streams are closed, so waitForDone can
			    		// return while closing is still in progress. The finally block notifies
			    		// again.
			    		synchronized (mLock) {
		    			mLock.notify();
		    			mDownloadExcuted = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "mLock.notify Exception");	
					}
		    		
		    		httpclient.getConnectionManager().closeExpiredConnections();
		    		httpclient.getConnectionManager().shutdown();
		    		
		    		isStream.close();
		    		Log.i(TAG, " input stream closed");		    		
		    		fileOutputStream.close();
		    		Log.i(TAG, " fileOutputStream closed");
				} else {
					Log.e(TAG, "downloadThread: response failed ResponseCode=" + response.getStatusLine().getStatusCode());	    		
					// A non-200 status is turned into a RuntimeException that the matching catch
					// below reports with this reason.
					failed_reason = REASON_response_status_error;
					throw new RuntimeException("server no response!");
				}	    		
			} catch (ClientProtocolException e) {
				Log.e(TAG, "downloadThread: ClientProtocolException");	    		
				String errstr = makeErrorString(url, response);
				reportFatalError(REASON_net_issue, errstr);					
			} catch (IOException e) {
				Log.e(TAG, "downloadThread: IOException");				
				String errstr = makeErrorString(url, response);
				reportFatalError(REASON_io_failed, errstr);	
			} catch (RuntimeException e) {
				Log.e(TAG, "downloadThread: RuntimeException");
				String errstr = makeErrorString(url, response);
				reportFatalError(failed_reason, errstr);
			} catch (Exception e) {
				Log.e(TAG, "downloadThread: common Exception");	
				String errstr = makeErrorString(url, response);
				reportFatalError(REASON_unknown, errstr);
			} finally {
				Log.i(TAG, "downloadThread: close connection");
				// On every path: shutting the connection manager down also closes the input stream.
				httpclient.getConnectionManager().shutdown();
				try {
					if (fileOutputStream != null) fileOutputStream.close();
				} catch (IOException e) {
				}
				// wake up waitForDone() on error paths as well
				synchronized (mLock) {
					mDownloadExcuted = true;
					mLock.notify();
				}
			}
			}
		});
		download_thread.start();
	}
	
	/**
	 * Checks the flag under mLock before waiting, so a call made after the thread has finished
	 * returns at once. An interrupted wait returns REASON_unknown.
	 */
	public int waitForDone() {		
		try {
		    synchronized (mLock) {
		    	if (!mDownloadExcuted) {
		    		mLock.wait();		    		
		    	}
			}
		} catch (Exception e) {
			Log.e(TAG, "waitForDone: common Exception");	
			return REASON_unknown;
		}		
		return mErrorStatus;
	}
	
	/**
	 * Takes effect at the loop's next check; a read that is already blocked on the network is not
	 * interrupted.
	 */
	public void stopDownload() {
		mStopDownloading = true;
	}
	
	private void reportDownloadProgress(long count, long size) {		
		if (mStatusCallback != null) {
			mStatusCallback.onProgress(mStatusCallbackPriv, count, size);
		}
	}
	
	private void reportFinished() {		
		if (mStatusCallback != null) {
			mStatusCallback.onDone(mStatusCallbackPriv);
		}
	}
	
	private void reportFatalError(int reason, String response) {
		mErrorStatus = reason;		
		if (mStatusCallback != null) {
			mStatusCallback.onError(mStatusCallbackPriv, reason, response);
		}
	}
	
	/**
	 * Returns null when no response was obtained, for example when execute itself threw. Otherwise
	 * it returns a JSON string holding the url, the status line and the headers.
	 */
	private String makeErrorString(String url, HttpResponse response) {
		if (response == null) {
			return null;
		}
		
		JSONObject jobject = new JSONObject();
		try {
			jobject.put("url", url);
			jobject.put("status_line", response.getStatusLine());
			jobject.put("headers", Arrays.toString(response.getAllHeaders()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobject.toString();
	}
	
	/**
	 * The methods are called on the download thread, and priv is the object given to the
	 * constructor.
	 */
	public interface StatusCallback {		
		public void onProgress(Object priv, long count, long size);
		public void onDone(Object priv);
		public void onError(Object priv, int reason, String extra_response);
	}
}
