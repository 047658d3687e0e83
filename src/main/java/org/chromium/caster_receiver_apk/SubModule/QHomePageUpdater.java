package org.chromium.caster_receiver_apk.SubModule;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_common.base_utils.FileUtils;
import cn.seldanix.process_utils.LocalReleaseTvConfig;
import cn.seldanix.process_utils.ReleaseTvConfig;

import com.seldanix.h5runtime.RuntimeProxy;
import com.seldanix.h5runtime.tools.LocalJsManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Gives the homepage URL and keeps the local homepage up to date.
 * The local homepage is <filesDir>/homepage/index.html, or the bundled
 * file:///android_asset/homepage/index.html until an update has been installed. An update fetches
 * the homepage package (a ZIP with index.html at its root) from ReleaseTvConfig.mHomepagePackageUrl
 * and unpacks it into <filesDir>/homepage_next/; the next start swaps it in as the local homepage
 * (boot update 112, which onBrowserReady waits for). Failures go to LocalJsManager's listener.
 */
public class QHomePageUpdater {
	private static final String TAG = "QHomePageUpdater";

	public static final int BOOT_UPDATE_ID = 112;
	public static final String ASSET_HOMEPAGE = "file:///android_asset/homepage/index.html";
	private static final String INDEX = "index.html";
	private static final String COMPLETE_MARK = ".complete";

	private Activity mContext;
	private LocalJsManager mLocalJsManager;
	private boolean mUpdating = false;
	private boolean mUpdateStarted = false;
	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

	public QHomePageUpdater(Activity context, RuntimeProxy runtime_proxy, LocalJsManager local_js_manager) {
		mContext = context;
		mLocalJsManager = local_js_manager;
		installPendingUpdate();
	}

	public String getUrl() {
		if (!LocalReleaseTvConfig.getConfig(mContext).mUseLocalHomePage) {
			return ReleaseTvConfig.getConfig(mContext).mHomepageUrl;
		}
		File index = new File(homepageDir(), INDEX);
		return index.exists() ? "file://" + index.getAbsolutePath() : ASSET_HOMEPAGE;
	}

	/**
	 * The homepage is up: fetch an update for the next start (once per run, local homepage only).
	 */
	public void onHomepageReady() {
		if (LocalReleaseTvConfig.getConfig(mContext).mUseLocalHomePage && !mUpdateStarted) {
			softwareUpdate(null, null);
		}
	}

	/**
	 * Fetches and unpacks the homepage package on a worker thread. package_url null means the
	 * configured one; done_callback (may be null) runs on the main thread when it has ended.
	 */
	public synchronized void softwareUpdate(String package_url, final Runnable done_callback) {
		final String url = package_url != null ? package_url : ReleaseTvConfig.getConfig(mContext).mHomepagePackageUrl;
		mUpdateStarted = true;
		if (url == null || url.isEmpty() || mUpdating) {
			Log.i(TAG, "softwareUpdate(): skipped, url=" + url + " updating=" + mUpdating);
			return;
		}
		mUpdating = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A swap still running from the start must end before homepage_next is reused.
					BootUpdateCenter.getCenter(mContext).waitUpdateDone(BOOT_UPDATE_ID, 60000L);
					fetchPackage(url);
					Log.i(TAG, "softwareUpdate(): homepage from " + url + " is ready for the next start");
				} catch (Exception e) {
					reportError("homepage update failed", url + ": " + e);
					DiskIOUtils.deleteFileOrDir(nextDir().getPath());
				} finally {
					synchronized (QHomePageUpdater.this) {
						mUpdating = false;
					}
					if (done_callback != null) {
						mMainThreadHandler.post(done_callback);
					}
				}
			}
		}, "QHomePageUpdater").start();
	}

	private void fetchPackage(String url) throws IOException {
		File next_dir = nextDir();
		DiskIOUtils.deleteFileOrDir(next_dir.getPath());
		if (!next_dir.mkdirs()) {
			throw new IOException("cannot create " + next_dir);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			unzip(new BufferedInputStream(conn.getInputStream()), next_dir);
		} finally {
			conn.disconnect();
		}
		if (!new File(next_dir, INDEX).isFile()) {
			throw new IOException("package has no " + INDEX);
		}
		if (!new File(next_dir, COMPLETE_MARK).createNewFile()) {
			throw new IOException("cannot mark " + next_dir);
		}
	}

	private static void unzip(InputStream in, File dest_dir) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		try {
			String dest_path = dest_dir.getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File target = new File(dest_dir, entry.getName());
				if (!target.getCanonicalPath().startsWith(dest_path)) {
					throw new IOException("entry outside the package: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					FileUtils.copyStream(zip, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * A package unpacked by the last run replaces the local homepage, on a worker thread that the
	 * boot update center tracks.
	 */
	private void installPendingUpdate() {
		if (!new File(nextDir(), COMPLETE_MARK).exists()) {
			return;
		}
		final BootUpdateCenter center = BootUpdateCenter.getCenter(mContext);
		center.beginUpdate(BOOT_UPDATE_ID);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File home = homepageDir();
					File old = new File(mContext.getFilesDir(), "homepage_old");
					DiskIOUtils.deleteFileOrDir(old.getPath());
					if (home.exists() && !home.renameTo(old)) {
						throw new IOException("cannot move " + home);
					}
					new File(nextDir(), COMPLETE_MARK).delete();
					if (!nextDir().renameTo(home)) {
						old.renameTo(home);
						throw new IOException("cannot install " + nextDir());
					}
					Log.i(TAG, "installPendingUpdate(): new local homepage installed");
					DiskIOUtils.deleteFileOrDir(old.getPath());
				} catch (Exception e) {
					reportError("homepage install failed", e.toString());
				} finally {
					center.endUpdate(BOOT_UPDATE_ID);
				}
			}
		}, "QHomePageInstall").start();
	}

	private void reportError(String describ1, String describ2) {
		Log.e(TAG, describ1 + ": " + describ2);
		mLocalJsManager.notifyError(TAG, describ1, describ2);
	}

	private File homepageDir() {
		return new File(mContext.getFilesDir(), "homepage");
	}

	private File nextDir() {
		return new File(mContext.getFilesDir(), "homepage_next");
	}
}
