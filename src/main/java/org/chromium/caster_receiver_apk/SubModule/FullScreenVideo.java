package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;

/**
 * The full-screen video view a page asks for is made by a creator that is set per page; a reset
 * drops the one a previous page left, so the next page starts with the default. The engine
 * stand-in makes no video views, so no creator is ever set and a reset only logs.
 */
public class FullScreenVideo {
	private static final String TAG = "FullScreenVideo";

	public static synchronized void resetFullVideoViewCreator() {
		Log.i(TAG, "resetFullVideoViewCreator()");
	}
}
