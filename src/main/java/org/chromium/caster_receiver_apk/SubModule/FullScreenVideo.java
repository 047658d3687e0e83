package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;

/**
 * The full-screen video view a page asks for is made by a creator that is set per page; a reset
 * drops the one a previous page left, so the next page starts with the default (none here: the
 * engine stand-in makes no video views).
 */
public class FullScreenVideo {
	private static final String TAG = "FullScreenVideo";

	private static Object sFullVideoViewCreator = null;

	public static synchronized void resetFullVideoViewCreator() {
		Log.i(TAG, "resetFullVideoViewCreator(): previous=" + sFullVideoViewCreator);
		sFullVideoViewCreator = null;
	}
}
