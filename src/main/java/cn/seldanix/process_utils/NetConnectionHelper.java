package cn.seldanix.process_utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Runs a task once the network is connected: at once when it already is, else once when
 * connectivity comes back.
 */
public class NetConnectionHelper {
	private static final String TAG = "NetConnectionHelper";

	/**
	 * @param runOnMainThread true to run r on the main thread; false runs it on the calling thread
	 *        when connected now, else on the main thread, where the connectivity broadcast comes.
	 */
	public static void callWhenNetworkConnected(final Runnable r, final boolean runOnMainThread) {
		final Context context = getApplicationContext();
		if (context == null || isConnected(context)) {
			if (context == null) {
				Log.w(TAG, "no application context, the task runs at once");
			}
			run(r, runOnMainThread);
			return;
		}
		Log.i(TAG, "network not connected, waiting for it");
		BroadcastReceiver receiver = new BroadcastReceiver() {
			private boolean mDone = false;

			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (mDone || !isConnected(context)) {
					return;
				}
				mDone = true;
				context.unregisterReceiver(this);
				run(r, runOnMainThread);
			}
		};
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private static void run(Runnable r, boolean runOnMainThread) {
		if (runOnMainThread && Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(r);
		} else {
			r.run();
		}
	}

	private static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The callers give no Context: the running application is asked from the framework.
	 */
	static Context getApplicationContext() {
		try {
			Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			return (Context) app;
		} catch (Exception e) {
			Log.e(TAG, "can't get the application: " + e);
			return null;
		}
	}
}
