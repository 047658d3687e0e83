package org.chromium.caster_receiver_apk;

import android.util.Log;

import cn.seldanix.base.HttpProxy;
import cn.seldanix.base.HttpServerHelper;

import java.io.IOException;

import org.chromium.caster_receiver_apk.SubModule.ContentShellJavascriptBridge;
import org.chromium.caster_receiver_apk.SubModule.DownloadManager;
import org.chromium.caster_receiver_apk.SubModule.SystemHelper;
import org.chromium.content.browser.QCastContentViewProxy;

/**
 * The utility modules: the local file HTTP server (started and stopped with the activity), the
 * page's downloads (browser downloads go to DownloadManager; JavaScript jDownloadManager), the
 * local HTTP proxy for media URLs (JavaScript jHttpProxy), the system helper and the page's bridge
 * to the app (JavaScript jContentShellJavascriptBridge).
 */
public class UtilsHelper extends TvMainActivity.ModulesHelper {
	private static final String TAG = "UtilsHelper";

	public UtilsHelper(TvMainActivity main_activity) {
		super(main_activity);
		SeldaNixCoreCtrlMgrProcessor.setMainActivity(main_activity);

		putModule(new HttpServerHelper(main_activity.getApplicationContext().getCacheDir()));

		DownloadManager download_manager = new DownloadManager(main_activity, false, false);
		download_manager.restoreDownloadList();
		putModule(download_manager);

		HttpProxy http_proxy = new HttpProxy();
		try {
			http_proxy.startProxy();
		} catch (IOException e) {
			Log.e(TAG, "HttpProxy failed to start: " + e);
		}
		putModule(http_proxy);

		putModule(new SystemHelper(main_activity));
		putModule(new ContentShellJavascriptBridge(main_activity));
	}

	@Override
	public void onBrowserReady() {
		QCastContentViewProxy proxy = tv_main_activity_.quickGet(QCastContentViewProxy.class);
		proxy.addJavascriptInterfaceNoAnnotation(getModule(DownloadManager.class), "jDownloadManager");
		proxy.addJavascriptInterfaceNoAnnotation(getModule(HttpProxy.class), "jHttpProxy");
		proxy.addJavascriptInterfaceNoAnnotation(getModule(ContentShellJavascriptBridge.class), "jContentShellJavascriptBridge");
	}

	public void onDownload(String download_url, String origin_download_url, String suggest_name, String mime_type, long total_size_bytes) {
		getModule(DownloadManager.class).downloadFile(download_url, origin_download_url, suggest_name, mime_type, total_size_bytes);
	}
}
