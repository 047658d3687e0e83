package org.chromium.caster_receiver_apk.CustomApp;

import android.util.Log;

import com.seldanix.h5runtime.PageTab;
import com.seldanix.h5runtime.PageTabsManager;
import com.seldanix.h5runtime.WebContentObserverWrap;

import org.chromium.caster_receiver_apk.BrowserHelper;
import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * Adds the URL watch: after a tab switch, each new URL the active tab loads is handed to the
 * runtime's navigation (which returns home when a tab comes back to its root).
 */
public class BrowserHelperCustom extends BrowserHelper {
	private static final String TAG = "BrowserHelperCustom";

	private PageTab mWatchedTab = null;
	private String mLastUrl = null;

	private WebContentObserverWrap mUrlWatcher = new WebContentObserverWrap() {
		@Override
		public void documentLoadedInFrame(long frame_id) {
			String url = mWatchedTab != null ? mWatchedTab.getUrl() : null;
			if (url != null && !url.equals(mLastUrl)) {
				mLastUrl = url;
				tv_main_activity_.getRuntimeProxy().getNavigation().setCurrentUrl(url);
			}
		}
	};

	public BrowserHelperCustom(TvMainActivity main_activity) {
		super(main_activity);
	}

	public void registerUrlChangeListener(String tab_name) {
		PageTab tab = tv_main_activity_.getRuntimeProxy().getModuleHub().quickGet(PageTabsManager.class).getActivePageTab();
		if (tab == null || !tab.getTabName().equals(tab_name)) {
			Log.w(TAG, "registerUrlChangeListener(): " + tab_name + " is not the active tab");
			return;
		}
		if (mWatchedTab != null) {
			mWatchedTab.removeObserver(mUrlWatcher);
		}
		mWatchedTab = tab;
		mLastUrl = tab.getUrl();
		tab.addObserver(mUrlWatcher);
	}
}
