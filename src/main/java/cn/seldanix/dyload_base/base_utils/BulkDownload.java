/*
 * Downloads a batch of files concurrently and blocks the caller until each download has ended.
 * syncDownload builds a local path and a full URL for every JSON entry and starts one
 * HttpDownloadEx per entry, passing the entry as the callback's private object. It then waits on
 * mDownloadWaitCount, which the shared status callback decrements as each download ends. Results
 * are written back into the entries ("local_path", "download_result", "download_response",
 * "download_info"), and the Listener overload also reports progress and completion. The counter
 * and download list are never reset.
 */
package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulkDownload {
	private static final String TAG = "dyload";
	
	private AtomicInteger  mDownloadWaitCount = null;
	private ArrayList<HttpDownloadEx> mHttpDownloadArray = null;
	private JSONArray mDownloadInfoList = null;
	private Listener mDownloadListener = null;
	
	public BulkDownload() {
		mDownloadWaitCount = new AtomicInteger(0);
		mHttpDownloadArray = new ArrayList<HttpDownloadEx>();
	}
	
	/**
	 * Listener calls happen only when the Listener overload of syncDownload was used.
	 */
	public static interface Listener {
		public void onProgressChanged(long count, long size);
		public void onPortionDone(long completed, long total);
		public void onDone(boolean success);
	}
	
	public int syncDownload(String base_url, String cache_path, JSONArray fileinfos) throws JSONException, InterruptedException {
		Log.d(TAG, "start buld download.");
		
		// for every http download, create object and start
		for (int idx = 0; idx < fileinfos.length(); idx++) {
			// The local file is cache_path + "/" + the url with slashes turned into dashes, so
			// "x/y.dex" lands in cache_path/x-y.dex.
			JSONObject file_info = fileinfos.getJSONObject(idx);
			
			// An empty url is only logged; the entry is still downloaded.
			if (file_info.getString("url").isEmpty()) {
				Log.e(TAG, "fileinfos is not contains name or url in index " + idx);
			}
			
			// create local path
			file_info.put("local_path", cache_path + "/" + convertPathToLocalName(file_info.getString("url")));
			 
			// final url: base/filepath
			String url = file_info.getString("url");
			if (base_url != null)
				url = base_url + "/" + url;
			
			// Counted before it starts, as it may end at once.
			int count = mDownloadWaitCount.getAndIncrement();
			HttpDownloadEx httpdownload = new HttpDownloadEx(url, file_info.getString("local_path"), 
					downloadStatusCallback, file_info);
					
			// The count before the increment equals the entry's index, so this list stays in input
			// order for stopDownload.
			mHttpDownloadArray.add(count, httpdownload);
			Log.d(TAG, "start download  count " + count);
		}
		
		Log.d(TAG, "waiting download buld files finished.");
		// wait for all download completed
		synchronized (mDownloadWaitCount) {
			// The check runs under the same lock the callback uses to decrement and notify, so a
			// last completion cannot slip between the check and the wait. An empty list leaves the
			// count at 0, and the method returns 0 at once.
			if (mDownloadWaitCount.get() != 0) {
				Log.w(TAG, "mDownloadWaitCount.wait()");
				mDownloadWaitCount.wait();
			}
		}
		Log.d(TAG, "download buld files finished.");
		
		// if download has error, return -1
		int ret = 0;
		for (int idx = 0; idx < fileinfos.length(); idx++) {
			JSONObject download_info = fileinfos.getJSONObject(idx);
		
			// A missing flag reads as false, so any entry that never reported success makes the
			// result -1.
			boolean download_result = download_info.optBoolean("download_result");
			if (!download_result) {
				// the per-file result is kept in its entry of fileinfos
				ret = -1;
			}
		}
		
		return ret;
	}
	
	/**
	 * Setting these fields first turns on the listener calls in the callback, which walks this
	 * same array to compute totals.
	 */
	public int syncDownload(String base_url, String cache_path, JSONArray fileinfos, Listener listener) throws JSONException, InterruptedException {
		mDownloadInfoList = fileinfos;
		mDownloadListener = listener;
		
		int ret = syncDownload(base_url, cache_path, fileinfos);
		
		return ret;
	}
	
	/**
	 * @param filepaths: the file urls to download
	 * @param retvals: receives one entry per file, 
	 * 
	 * {
	 *  "url": {file url},
	 * 	"local_path": {file full path}
	 * }
	 */
	public int syncDownload(String base_url, String cache_path, String[] filepaths, JSONArray retvals) throws JSONException, InterruptedException {
		Log.d(TAG, "start buld download.");
		
		// With null retvals a fresh array is used, so the caller sees only the return code.
		if (retvals == null)
			retvals = new JSONArray();
		
		// build the file information for every path
		for (int idx = 0; idx < filepaths.length; idx++) {
			JSONObject file_info = new JSONObject();
			retvals.put(file_info);
			file_info.put("url", filepaths[idx]);
		}
		
		int ret = syncDownload(base_url, cache_path, retvals);
		
		return ret;
	}
	
	public void stopDownload() {
		for (int idx = 0; idx < mHttpDownloadArray.size(); idx++) {
			mHttpDownloadArray.get(idx).stopDownload();
		}
	}
	
	/**
	 * A single callback is shared by all downloads of this instance; priv is always the JSON entry
	 * handed to that HttpDownloadEx.
	 */
	private HttpDownloadEx.StatusCallback downloadStatusCallback = new HttpDownloadEx.StatusCallback() {
		@Override
		public void onProgress(Object priv, long count, long size) {
			
			if (mDownloadInfoList == null || mDownloadListener == null)
				return;
			
			synchronized (mDownloadWaitCount) {
				// The latest count and size are kept per entry under "download_info", written
				// under the shared monitor like the completion flags.
				JSONObject download_info = ((JSONObject)priv).optJSONObject("download_info");
				try {
					if (download_info == null) {
						download_info = new JSONObject();
						((JSONObject)priv).put("download_info", download_info);
					}
					
					download_info.put("count", count);
					download_info.put("size", size);
				} catch (Exception e) {
					Log.e(TAG, "save download info failed.");
				}
			}

			// Called outside the lock, with one file's figures rather than batch totals.
			mDownloadListener.onProgressChanged(count, size);
		}
		
		@Override
		public void onDone(Object priv) {
			Log.d(TAG, "Bulk Download done.");
			JSONObject  patch_obj = (JSONObject)priv;
			
			notifyComplete(patch_obj, true);
		}

		@Override
		public void onError(Object priv, int error_code, String response) {
			Log.d(TAG, "Bulk Download error exist, errcode: " + error_code + " response: " + response);
			
            JSONObject  patch_obj = (JSONObject)priv;
            
            try {
            	 // The error response is kept only if it parses as a JSON object; otherwise it is
            	 // dropped.
            	 JSONObject  res_json = new JSONObject(response);
            	 patch_obj.put("download_response", res_json);
            } catch (Exception e) {}
            
            notifyComplete(patch_obj, false);
		}
		
		private void notifyComplete(JSONObject patch_obj, boolean result) {
			synchronized (mDownloadWaitCount) {
				try {
					patch_obj.put("download_result", result);
				} catch (Exception e) {}
				
				// decrement count
				int count = mDownloadWaitCount.decrementAndGet();
				
				if (mDownloadInfoList != null && mDownloadListener != null) {
					// if count == 0:
					if (count == 0) {
						// check all download result
						boolean sumret = true;
						// Any entry without a true flag makes onDone(false).
						for (int idx=0; idx<mDownloadInfoList.length(); idx++) {
							boolean download_result = false;
							try {download_result = mDownloadInfoList.getJSONObject(idx).getBoolean("download_result");} catch (JSONException e) {}
								
							if (!download_result) {
								sumret = false; break; } 
						}
						
						mDownloadListener.onDone(sumret);
					}
					// not zero
					else {
						int size = mDownloadInfoList.length();
						// Reports how many entries have ended: with 3 entries and the count now 2,
						// this calls onPortionDone(1, 3).
						mDownloadListener.onPortionDone(size-count, size);
					}
				}
				
				
				Log.d(TAG, "complete download count " + count);
				
				// wake the waiting thread
				if (count == 0) {
					Log.w(TAG, "mDownloadWaitCount.notify()");
					// Wakes the thread blocked in syncDownload.
					mDownloadWaitCount.notify();
					Log.d(TAG, "notify download completed.");
				}
			}
		}
	};
	
	public static String convertPathToLocalName(String path) {
		// Only '/' is replaced, so "a/b/c.dex" becomes "a-b-c.dex".
		return path.replace('/', '-');
	}
}
