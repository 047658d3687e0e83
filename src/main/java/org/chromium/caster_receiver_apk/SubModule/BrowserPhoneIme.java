package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.QCastContentViewProxy;

/**
 * Follows the browser's active content view (it changes with the active tab), so that text typed
 * on a phone goes to the page that shows now.
 */
public class BrowserPhoneIme implements QCastContentViewProxy.CoreChangedListener {
	private static final String TAG = "BrowserPhoneIme";

	private TvMainActivity mTvMainActivity;
	private ContentViewCore mContentViewCore = null;

	public BrowserPhoneIme(TvMainActivity main_activity) {
		mTvMainActivity = main_activity;
	}

	@Override
	public void onCoreChanged(ContentViewCore old_core, ContentViewCore new_core) {
		mContentViewCore = new_core;
		Log.i(TAG, "onCoreChanged(): " + old_core + " -> " + new_core);
	}
}
