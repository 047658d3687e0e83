/*
 * Logs the main activity's resume, pause and stop, and on pause adds the time since the last
 * resume.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.os.SystemClock;
import android.util.Log;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * Logs the main activity's lifecycle with the time spent in the foreground.
 */
public class LifecycleLogger {
	private static final String TAG = "LifecycleLogger";

	/**
	 * Shared by all activities; 0 means no resume yet, which is reported as 0 ms. It is never
	 * cleared, so a second pause without a resume measures from the same resume.
	 */
	private static long sResumeTime = 0;

	public static void onResume(TvMainActivity activity) {
		sResumeTime = SystemClock.elapsedRealtime();
		Log.i(TAG, "onResume(): " + activity.getClass().getName());
	}

	public static void onPause(TvMainActivity activity) {
		Log.i(TAG, "onPause(): " + activity.getClass().getName() + " foreground(ms)=" + foregroundTime());
	}

	public static void onStop(TvMainActivity activity) {
		Log.i(TAG, "onStop(): " + activity.getClass().getName() + " status=" + activity.getActivityStatus());
	}

	private static long foregroundTime() {
		return sResumeTime == 0 ? 0 : SystemClock.elapsedRealtime() - sResumeTime;
	}
}
