package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;

/**
 * Coordinates the updates that run while the app starts. An update announces itself with
 * beginUpdate(id) and ends with endUpdate(id); waitUpdateDone(id, timeout) blocks the caller until
 * that update has ended or the timeout has passed. An update that never began counts as done.
 */
public class BootUpdateCenter {
	private static final String TAG = "BootUpdateCenter";
	private static BootUpdateCenter sCenter = null;

	private final HashSet<Integer> mRunningUpdates = new HashSet<Integer>();

	public static synchronized BootUpdateCenter getCenter(Context context) {
		if (sCenter == null) {
			sCenter = new BootUpdateCenter();
		}
		return sCenter;
	}

	public synchronized void beginUpdate(int id) {
		mRunningUpdates.add(id);
	}

	public synchronized void endUpdate(int id) {
		mRunningUpdates.remove(id);
		notifyAll();
	}

	/**
	 * Returns true when the update is done, false when the timeout passed first.
	 */
	public synchronized boolean waitUpdateDone(int id, long timeout_ms) {
		long deadline = System.currentTimeMillis() + timeout_ms;
		while (mRunningUpdates.contains(id)) {
			long remaining = deadline - System.currentTimeMillis();
			if (remaining <= 0) {
				Log.w(TAG, "waitUpdateDone(): update " + id + " still running after " + timeout_ms + " ms");
				return false;
			}
			try {
				wait(remaining);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}
}
