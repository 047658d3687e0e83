/*
 * Watches for user inactivity and, after a configured timeout, shows a dialog counting down to an
 * app restart that the user can cancel. keystroke records the time of the last input, and a
 * main-thread runnable started by start() compares it with the timeout, rescheduling itself for
 * the remaining time or showing the alert. Cancelling the alert restarts the watchdog, while
 * letting the countdown run out schedules a relaunch and exits.
 */
package org.chromium.caster_receiver_apk;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;

import cn.tvapp88888888.ximalayafm.R;

public class IdleReboot {
	private static final String TAG = "IdleReboot";
	private static IdleReboot mIdleReboot = null;

	/**
	 * With a 600000 ms timeout and the last key 200000 ms ago, this posts itself again after 1000
	 * plus 400000 ms. Until keystroke is first called mKeyStamp is 0, so all time since boot
	 * counts as idle.
	 */
	private Runnable mDaemonContent = new Runnable() {
		@Override
		public void run() {
			long no_action_time = SystemClock.elapsedRealtime() - mKeyStamp;

			if (no_action_time < mTimeoutMSec) {
				start(mTimeoutMSec - no_action_time);
			}
			else {
				showAlert();
			}
		}
	};
	
	private Handler mMainThreadHandler = null;
	private TvMainActivity mTvMainActivity = null;
	private long mTimeoutMSec = 0;
	private long mKeyStamp = 0;
	private int mAlertCountdownSec = 0;
	private int mAlertStepSec = 0;
	private Runnable mAlertRestartCountdownRunnable = null;
	
	/**
	 * The activity only matters on the first call; later calls return the existing instance
	 * whatever they pass.
	 */
	public static IdleReboot getInstance(TvMainActivity activity) {
		if (mIdleReboot == null) {
			synchronized (IdleReboot.class) {
				if (mIdleReboot == null) {
					mIdleReboot = new IdleReboot(activity);
				}
			}
		}
		
		return mIdleReboot;
	}
	
	public IdleReboot(TvMainActivity activity) {
		mTvMainActivity = activity;
		mMainThreadHandler = new Handler(Looper.getMainLooper());
	}
	
	public void setTimeoutMSec(long timeout_msec) {
		mTimeoutMSec = timeout_msec;
	}

	public void start() {
		start(mTimeoutMSec);
	}
	
	public void stop() {
		mMainThreadHandler.removeCallbacks(mDaemonContent);
		Log.i(TAG, "Stop to daemon user action");
	}
	
	/**
	 * Only stores the time; the pending check reads it when it next runs, so no rescheduling is
	 * needed per key.
	 */
	public void keystroke() {
		mKeyStamp = SystemClock.elapsedRealtime();
	}
	
	private void start(long timeout) {
		// Adds one second to every wait, so a check posted for the remaining time runs after the
		// timeout has passed and, with no new key, shows the alert instead of rescheduling again.
		mMainThreadHandler.postDelayed(mDaemonContent, 1000 + timeout);
		Log.i(TAG, "Start to daemon user action, timeout after " + timeout);
	}
	
	private void showAlert() {
		DialogInterface.OnClickListener cancel_btn_listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both the button and a back-key cancel come here: the countdown is removed and
				// the watchdog restarts with the full timeout.
				mMainThreadHandler.removeCallbacks(mAlertRestartCountdownRunnable);
				start(mTimeoutMSec);
				dialog.dismiss();
			}
		};
		final AlertDialog dialog = new AlertDialog.Builder(mTvMainActivity.getActualActivity())
			.setMessage("")
			.setNegativeButton(R.string.IdleReboot_Cancel, cancel_btn_listener)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel_btn_listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			})
			.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Button cancel_btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		cancel_btn.requestFocus();

		mAlertRestartCountdownRunnable = new Runnable() {
			@Override
			public void run() {
				// Counts 15, 10, 5 in 5 s steps, then 4 down to 0 in 1 s steps; the run that
				// reaches -1 restarts, 16 s after the dialog appeared.
				mAlertCountdownSec -= mAlertStepSec;
				if (mAlertCountdownSec < 0) {
					dialog.dismiss();
					restartSeldaNix();
				}
				else {
					if (mAlertCountdownSec <= 5) {
						mAlertStepSec = 1;
					}
					dialog.setMessage(mTvMainActivity.getString(R.string.IdleReboot_RestartMessage));
					mMainThreadHandler.postDelayed(mAlertRestartCountdownRunnable, mAlertStepSec * 1000);
					Log.i(TAG, "SeldaNix will be restart after " + mAlertCountdownSec + "s.");
				}
			}
		};
		mAlertCountdownSec = 15;
		mAlertStepSec = 5;
		dialog.setMessage(mTvMainActivity.getString(R.string.IdleReboot_RestartMessage));
		mMainThreadHandler.postDelayed(mAlertRestartCountdownRunnable, mAlertStepSec * 1000);
	}
	
	public void restartSeldaNix() {
        Context appctx = mTvMainActivity.getApplicationContext();
		// Schedules the app's launch intent 3 s ahead with AlarmManager, then asks the activity to
		// exit, so the alarm relaunches the app after it has closed.
		Intent launcher_intent = appctx.getPackageManager().getLaunchIntentForPackage(appctx.getPackageName());
		PendingIntent intent = PendingIntent.getActivity(appctx,
			0, launcher_intent, launcher_intent.getFlags());  
		AlarmManager manager = (AlarmManager)appctx.getSystemService(Context.ALARM_SERVICE);  
 		manager.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, intent);
		mTvMainActivity.prepareToExit();
	}
}
