package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The page's handle on the app (JavaScript jContentShellJavascriptBridge): move the app to the
 * back, read a string extra of the Intent that started it, and tell other apps of a status
 * change with a seldanix.app.STATUS_CHANGE broadcast carrying one key/value pair.
 */
public class ContentShellJavascriptBridge {
	private static final String TAG = "ContentShellJavascriptBridge";
	public static final String ACTION_STATUS_CHANGE = "seldanix.app.STATUS_CHANGE";

	private TvMainActivity mTvMainActivity;

	public ContentShellJavascriptBridge(TvMainActivity main_activity) {
		mTvMainActivity = main_activity;
	}

	public void pauseSelf() {
		Log.i(TAG, "pauseSelf()");
		mTvMainActivity.getActualActivity().moveTaskToBack(true);
	}

	/**
	 * Returns null when the Intent has no such extra.
	 */
	public String getIntentExtra(String key) {
		Intent intent = mTvMainActivity.getActualActivity().getIntent();
		return intent != null ? intent.getStringExtra(key) : null;
	}

	public void sendBroadcast(String key, String value) {
		Context context = mTvMainActivity.getActualActivity().getApplicationContext();
		Intent intent = new Intent(ACTION_STATUS_CHANGE);
		intent.putExtra(key, value);
		context.sendBroadcast(intent);
		Log.i(TAG, "sendBroadcast(): " + key + "=" + value);
	}
}
