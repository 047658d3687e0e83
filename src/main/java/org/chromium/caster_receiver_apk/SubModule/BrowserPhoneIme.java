package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.QCastContentViewProxy;

/**
 * The browser side of phone input: it keeps track of the active content view, which changes with
 * the active tab (the engine stand-in takes no typed text, so nothing more is done with it).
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
