package org.chromium.caster_receiver_apk.SubModule;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * System-level chores for the app. clearMemory frees memory for the page: it ends the background
 * processes of other apps (where the system lets this app) and runs the garbage collector.
 */
public class SystemHelper {
	private static final String TAG = "SystemHelper";

	private TvMainActivity mTvMainActivity;

	public SystemHelper(TvMainActivity main_activity) {
		mTvMainActivity = main_activity;
	}

	public void clearMemory() {
		Context context = mTvMainActivity.getActualActivity();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
		int killed = 0;
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
						|| process.pkgList == null) {
					continue;
				}
				for (String pkg : process.pkgList) {
					if (pkg.equals(context.getPackageName())) {
						continue;
					}
					try {
						am.killBackgroundProcesses(pkg);
						killed++;
					} catch (SecurityException e) {
						Log.w(TAG, "clearMemory(): not allowed to end " + pkg);
					}
				}
			}
		}
		System.gc();
		Log.i(TAG, "clearMemory(): ended background packages=" + killed);
	}
}
