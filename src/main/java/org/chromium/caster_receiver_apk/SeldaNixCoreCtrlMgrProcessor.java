package org.chromium.caster_receiver_apk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This core's end of the control channel: the launcher or booter asks it for what only this
 * process knows. Queries: 2001 gives the core's launch time stamps (JSONArray), 2002 the main
 * activity's status ("init", "create", "resume", "pause", "stop" or "destroy"). Command 5001 exits
 * the app as a confirmed exit does. Any other query returns -1; other commands are ignored.
 */
public class SeldaNixCoreCtrlMgrProcessor extends ControlManagerProcessor {
	private static final String TAG = "SeldaNixCoreCtrlMgrProcessor";

	public static final int QUERY_LAUNCH_TIMESTAMP = 2001;
	public static final int QUERY_ACTIVITY_STATUS = 2002;
	public static final int COMMAND_EXIT = 5001;

	private static TvMainActivity sTvMainActivity = null;

	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

	/**
	 * The activity whose status is answered; set by UtilsHelper when the helpers are built.
	 */
	static synchronized void setMainActivity(TvMainActivity activity) {
		sTvMainActivity = activity;
	}

	private static synchronized TvMainActivity mainActivity() {
		return sTvMainActivity;
	}

	@Override
	public int postQuery(int query_code, JSONObject in_out) {
		try {
			switch (query_code) {
			case QUERY_LAUNCH_TIMESTAMP:
				in_out.put(KEY_RETVAL, DyLoadConstantsDup.getLaunchTimeStamp());
				return 0;
			case QUERY_ACTIVITY_STATUS:
				TvMainActivity activity = mainActivity();
				if (activity == null) {
					return -1;
				}
				in_out.put(KEY_RETVAL, activity.getActivityStatus());
				return 0;
			default:
				Log.w(TAG, "postQuery(): unknown query " + query_code);
				return -1;
			}
		} catch (JSONException e) {
			Log.e(TAG, "postQuery(): " + query_code + " failed: " + e);
			return -1;
		}
	}

	@Override
	public void postCommand(int command_code, JSONObject params) {
		if (command_code == COMMAND_EXIT) {
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					TvMainActivity activity = mainActivity();
					if (activity != null) {
						activity.prepareToExit();
					}
				}
			});
		} else {
			Log.w(TAG, "postCommand(): unknown command " + command_code);
		}
	}
}
