/*
 * Drives an app self-update on a TV device by running two updaters side by side: one downloads a
 * full new APK and one fetches a diff update. Their combined result is then reported.
 * StartCheckUpdate configures both updaters under a class lock and gives each its own
 * UpdateListener. Each listener that reaches a terminal status marks itself ended and calls
 * postProcessing, which acts only once both have ended. postProcessing logs any failure and then
 * either prompts quietly for an install (automatic runs) or shows toasts and dialogs (manual
 * runs). All UI work is posted to the main looper, and installation runs on a separate thread.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import cn.seldanix.custom_dialog.CustomDialog;
import cn.seldanix.custom_dialog.CustomProgressDialog;
import cn.seldanix.custom_dialog.CustomUpdateDialog;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.process_utils.NetConnectionHelper;
import cn.seldanix.process_utils.PackageUtils;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.ShellUtils;
import cn.seldanix.process_utils.SystemInfo;
import cn.tvapp88888888.ximalayafm.R;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.ApkUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdateConfig;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.DiffUpdater;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.QCastContentViewProxy;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateTv {

	private static final String TAG = "AutoUpdateTv";
	/**
	 * Free-space threshold of 30 MiB (30 * 1024 * 1024 = 31,457,280 bytes) in the update cache
	 * directory; below it, a manual run that failed also shows the low-disk dialog.
	 */
	private static final long MIN_DISK_FREESPACE = (30L * ( 1024L * 1024L));
	/**
	 * Rate cap given to the APK updater for automatic runs, and again after the user sends a
	 * manual download to the background.
	 */
	private static final int DOWNLOAD_SPEED_100KBPS = 100;		// 100KB/s
	/**
	 * Rate value used for manual runs in place of the 100 KB/s cap.
	 */
	private static final int DOWNLOAD_SPEED_NOLIMITED = -1;

	private TvMainActivity mTvMainActivity = null;
	private Context mContext = null;
	private SeldaNixTvBridgeClient mSeldaNixTvBridgeClient = null;

    /**
     * Created lazily on the main thread by createProgressBar and set back to null by
     * removeProgressBar; only manual runs create it.
     */
    private CustomProgressDialog mProgressBar = null;
    /**
     * Holds the last prompt dialog so that a new prompt can dismiss the previous one first.
     */
    private CustomDialog mUpdateDoneDialog = null;

    /**
     * Set at the start of every check; it gates toasts, the progress bar and most dialogs, and
     * selects the download speed.
     */
    private boolean mIsManualUpdate = false;
    /**
     * True after the user presses the background button; progress refreshes then keep the bar
     * hidden instead of showing it again.
     */
    private boolean mUpdateInBackground = false;

    private ApkUpdater mApkUpdater = null;
    private DiffUpdater mDiffUpdater = null;
    /**
     * Listeners are created once and reused across checks; initial() clears their ended flag
     * before each new check.
     */
    private UpdateListener mApkUpdateListener = null;
    private UpdateListener mDiffUpdateListener = null;

    /**
     * Counts MD5-failure rechecks of the APK in automatic runs; the post-increment comparison
     * against 1 allows a single recheck.
     */
    private int mApkUpdateRetry = 0;

	/**
	 * The context is the activity's actual activity, used for resources, dialogs and toasts.
	 */
	public AutoUpdateTv(TvMainActivity activity, SeldaNixTvBridgeClient bridge_client) {
		mTvMainActivity = activity;
		mContext = mTvMainActivity.getActualActivity();
		mSeldaNixTvBridgeClient = bridge_client;
	}

	/**
	 * Defers the check until NetConnectionHelper reports a connection, then runs StartCheckUpdate
	 * from the supplied callback.
	 */
	public void checkUpdateWhileNetworkConnected(final boolean force_update, final boolean is_manual) {
		NetConnectionHelper.callWhenNetworkConnected(new Runnable() {
			@Override
			public void run() {
				StartCheckUpdate(force_update, is_manual);
			}
		}, false);
	}

    /**
     * Only when new_download is true does it delete the APK the APK updater already downloaded, so
     * the next check has to fetch it again; it does not start a check itself.
     */
    public void StartCheckUpdateForTest(final boolean force_update, final boolean is_manual, final boolean new_download) {
        if ( new_download ) {
            // Drop the previously downloaded APK so it gets downloaded again
            ApkUpdater apk_updater = AutoUpdater.getInstance(ApkUpdater.class);
            String newapk_path = apk_updater.getNewApkLocalPath();
            DiskIOUtils.deleteFileOrDir(newapk_path);
        }
    }

	/**
	 * Records whether the run is manual before anything else, because the toast and progress-bar
	 * helpers read that flag. With no active network it stops after the toast, so no listener ends
	 * and postProcessing is not reached.
	 */
	private void StartCheckUpdate(boolean force_update, boolean is_manual) {
	    mIsManualUpdate = is_manual;
		showToast(R.string.AutoUpdateTv_StartToCheckUpdate, Toast.LENGTH_SHORT);

		if ( !isNetworkAvailable(mContext) ) {
            showToast(R.string.AutoUpdateTv_NetIssue, Toast.LENGTH_SHORT);
            return;
		}

        // Posted before the updaters start, so its main-thread task is queued ahead of any
        // progress refresh they trigger.
        createProgressBar();

        // Serializes the updater setup with the listeners' end-of-update handling
		synchronized (AutoUpdater.UpdateListener.class) {
            // Holding the same class lock that the listeners take on a terminal status means a
            // fast updater cannot enter postProcessing while the other updater and its listener
            // are still being set up here.
            QCastContentViewProxy content_view_proxy = mTvMainActivity.quickGet(QCastContentViewProxy.class);
            String product_group = ReleaseTvConfig.getConfig(mContext).mProductGroup;
            // The "seldanix" product group is passed on as null.
            if(product_group.equals("seldanix")) {
                product_group = null;
            }
            // Configures the shared AutoUpdateConfig singleton, which postProcessing later also
            // queries for the cache directory.
            AutoUpdateConfig.getInstance().initial(mContext, product_group, content_view_proxy);

            mApkUpdater = AutoUpdater.getInstance(ApkUpdater.class);
            mApkUpdater.setBaseInfo(mContext, false, mSeldaNixTvBridgeClient);
            // Manual runs download without the cap; automatic runs are limited to 100 KB/s.
            int download_speed = mIsManualUpdate ? DOWNLOAD_SPEED_NOLIMITED : DOWNLOAD_SPEED_100KBPS;
            mApkUpdater.resetDownloadInfo(download_speed, true);
            if (mApkUpdateListener == null) {
                mApkUpdateListener = new UpdateListener(mApkUpdater.getClass().getSimpleName());
            }
            // Clears the ended flag so postProcessing waits for this run's result rather than
            // using a previous run's.
            mApkUpdateListener.initial();
            // Both checks are asynchronous and their listeners can end in either order, which is
            // why postProcessing tests both flags.
            mApkUpdater.checkToUpdateAsync(force_update, mApkUpdateListener);

            mDiffUpdater = AutoUpdater.getInstance(DiffUpdater.class);
            // The diff updater receives the config's disable-diff flag instead of the bridge
            // client.
            mDiffUpdater.setBaseInfo(mContext, ReleaseTvConfig.getConfig(mContext).mDisableDiffUpgrade);
            if (mDiffUpdateListener == null) {
                mDiffUpdateListener = new UpdateListener(mDiffUpdater.getClass().getSimpleName());
            }
            mDiffUpdateListener.initial();
            mDiffUpdater.checkToUpdateAsync(force_update, mDiffUpdateListener);
        }
	}

	/**
     * Runs once both the APK and the diff updater have finished.
     */
	private void postProcessing() {
		// Whichever listener ends first returns here; only the call that finds both listeners
		// ended carries on.
		if ( !mApkUpdateListener.isUpdateEnd() || !mDiffUpdateListener.isUpdateEnd() ) {
		    return;
        }

        long disk_freespace = DiskIOUtils.getFreeSpace(AutoUpdateConfig.getInstance().getAutoUpdateCacheDir(mContext));
        AutoUpdater.UpdateStatus apk_status = mApkUpdater.getUpdateStatus();
        AutoUpdater.UpdateStatus diff_status = mDiffUpdater.getUpdateStatus();
        // Combines both reasons into one code: the APK reason times 100 plus the diff reason. For
        // example, APK reason 3 and diff reason 5 give 305, while a diff-only failure with reason
        // 5 gives 5.
        int  failed_reason =0;

        if ( apk_status == AutoUpdater.UpdateStatus.STATUS_Failed ) {
            failed_reason += (mApkUpdater.getUpdateFailedReason() * 100);
        }
        if ( diff_status == AutoUpdater.UpdateStatus.STATUS_Failed ) {
            failed_reason += mDiffUpdater.getUpdateFailedReason();
        }

        // Any failure, or any status other than Latest on either side, is reported, including
        // results that are ready to install.
        if (failed_reason == 0 &&
                apk_status == AutoUpdater.UpdateStatus.STATUS_Latest &&
                diff_status == AutoUpdater.UpdateStatus.STATUS_Latest) {
            // Everything is up to date, nothing to report
        } else {
            JSONObject message = new JSONObject();
            try {
                message.put("IsManualUpdate", mIsManualUpdate);
                message.put("FailedReason", failed_reason);
                message.put("FailedDetails", FailedReason.getUpdateFailedDetails());

                JSONObject apknode = new JSONObject();
                apknode.put("UpdateStatus", apk_status);
                apknode.put("FailedReason", mApkUpdater.getUpdateFailedReason());
                message.put("ApkUpdater", apknode);
                JSONObject diffnode = new JSONObject();
                diffnode.put("UpdateStatus", diff_status);
                diffnode.put("FailedReason", mDiffUpdater.getUpdateFailedReason());
                message.put("DiffUpdater", diffnode);
                JSONObject infonode = new JSONObject();
                infonode.put("DiskFree", disk_freespace);
                infonode.put("Devices", ReleaseTvConfig.getConfig(mContext).getRealDeviceName());
                message.put("Info", infonode);
            } catch (JSONException e) { }
            String failed_reason_str = message.toString();
            // Sends the JSON summary (manual flag, combined code, per-updater status and reason,
            // free disk space, device name) as an auto-update error user log.
            UserLog.packUserLogMessage(UserLog.USER_ACTION_AUTOUPDATE_ERROR, 0f, "", "", failed_reason_str, true);
            Log.w(TAG, "AutoUpdateTv.postProcessing() FailedReason = " + failed_reason_str);
        }

        // Automatic runs end here; the only follow-up they get is the daily install prompt or the
        // MD5 recheck in postProcessNotManualUpdate.
        if ( !mIsManualUpdate ) {
            postProcessNotManualUpdate(apk_status);
            return;
        }

        removeProgressBar();

		// Checked first, so a failure in either updater takes precedence over a ready APK or diff.
		if ( failed_reason != 0 ) {
            String message = mContext.getResources().getString(R.string.AutoUpdateTv_DownloadFailed) ;
            String errcode = mContext.getResources().getString(R.string.AutoUpdateTv_ErrorCode) ;
            errcode += failed_reason;
			showToast(message + ", " + errcode, Toast.LENGTH_LONG, false);
			// The low-disk dialog is added only when the cache directory has less than 30 MiB
			// free.
			if ( disk_freespace < MIN_DISK_FREESPACE ) {
				showLowDiskSpaceDialog();
			}
		} else if ( apk_status == AutoUpdater.UpdateStatus.STATUS_ReadyAtPrevTime ||
                    apk_status == AutoUpdater.UpdateStatus.STATUS_ReadyForUpdate ) {
            // A ready APK, whether new or left from an earlier download, is offered for install
            // ahead of a ready diff.
            showInstallDialog(false);
		} else if ( diff_status == AutoUpdater.UpdateStatus.STATUS_ReadyForUpdate ) {
            // Diff update is ready and takes effect after a restart
            showRestartDialog();
        } else if ( apk_status == AutoUpdater.UpdateStatus.STATUS_Latest &&
                diff_status == AutoUpdater.UpdateStatus.STATUS_Latest ) {
            showToast(R.string.AutoUpdateTv_NoNeedUpdate, Toast.LENGTH_SHORT);
		} else {
            // Reached for combinations not covered above, such as one side Latest and the other in
            // a status that is neither failed nor ready.
            Log.e(TAG, "Update result is unprocessed status:"
                    + apk_status.toString() + "/" + diff_status.toString());
        }
	}

    /**
     * Handles an automatic run's result. An APK that is ready from an earlier run prompts for
     * install at most once per calendar day, and an APK that failed its MD5 check triggers one
     * recheck.
     */
    private void postProcessNotManualUpdate(AutoUpdater.UpdateStatus apk_status) {
        if (apk_status == AutoUpdater.UpdateStatus.STATUS_ReadyAtPrevTime) {
            // Dates are formatted as yyyyMMdd and parsed to integers, so equal values mean the
            // stored prompt date is today.
            SimpleDateFormat date_formator = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String date = date_formator.format(new Date());
            String prompttime_str = DyLoadConstantsDup.getSeldaNixCoreNewApkPromptTime(mContext);
            if (prompttime_str != null) {
                int currtime = Integer.parseInt(date);
                int prompttime = Integer.parseInt(prompttime_str);
                // Skipping also requires the current value to exceed a fixed lower bound;
                // otherwise the prompt is shown again.
                if (currtime == prompttime && currtime > 20150101) {
                    // Already prompted today
                    return;
                }
            }
            // Passing true makes the dialog show even though the run is not manual; the prompt
            // date is stored after the dialog is queued.
            showInstallDialog(true);
            DyLoadConstantsDup.setSeldaNixCoreNewApkPromptTime(mContext, date);

        } else if (apk_status == AutoUpdater.UpdateStatus.STATUS_Failed &&
                   mApkUpdater.getUpdateFailedReason() == FailedReason.FAILED_REASON_md5_failed &&
                   (mApkUpdateRetry++) < 1) {
            // The new APK failed its MD5 check, retry once
            Log.e(TAG, "New Apk MD5 check failed, retry.");
            // Resetting the APK listener's ended flag makes postProcessing wait for the recheck.
            // The diff listener stays ended, so the recheck's terminal status alone triggers
            // postProcessing again.
            mApkUpdateListener.initial();
            mApkUpdater.recheckToUpdateAsync(mApkUpdateListener);
        }
    }

	/**
	 * Shows the toast only for manual runs.
	 */
	private void showToast(int res_str_id, final int duration) {
		showToast(res_str_id, duration, false);
	}

	/**
	 * A true not_show_manual_update forces the toast even when the run is not manual; the string
	 * is only resolved if it will be shown.
	 */
	private void showToast(int res_str_id, final int duration, final boolean not_show_manual_update) {
		if ( mIsManualUpdate || not_show_manual_update ) {
            String message = mContext.getResources().getString(res_str_id) ;
			showToast(message, duration, not_show_manual_update);
		}
	}

	private void showToast(final String message, final int duration, final boolean not_show_manual_update) {
        if ( mIsManualUpdate || not_show_manual_update ) {
            // Posting to the main looper lets this be called from updater callbacks or from the
            // install thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, message, duration).show();
                }
            });
        }
	}

	/**
	 * Pressing yes starts the install on a background thread and closes the dialog; the message is
	 * the new version details, shown in the plain dialog style.
	 */
	private void showInstallDialog(boolean not_show_manual_update) {
		if ( mIsManualUpdate || not_show_manual_update )  {

            String title = mContext.getResources().getString(R.string.AutoUpdateTv_UpdateTitle);
            String newversion_details = mApkUpdater.getNewVersionDetails();
            OnClickListener pos_listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    installNewApkAsync();
                    dialog.dismiss();
                }
            };
            createPromptDialog(title, newversion_details,
                    mContext.getResources().getString(R.string.AutoUpdateTv_UpdateNow),
                    mContext.getResources().getString(R.string.AutoUpdateTv_UpdateLater),
                    pos_listener,  true);
        }
	}

	/**
	 * Manual runs only: offers a restart so that a ready diff update takes effect.
	 */
	private void showRestartDialog() {
		if ( mIsManualUpdate )  {
	        OnClickListener pos_listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Context appctx = mContext.getApplicationContext();
                    // The relaunch uses the package's launch intent, wrapped in a PendingIntent
                    // with the intent's own flags and fired by a one-shot RTC alarm.
                    Intent launcher_intent = appctx.getPackageManager().getLaunchIntentForPackage(appctx.getPackageName());
                    PendingIntent intent = PendingIntent.getActivity(appctx, 0, launcher_intent, launcher_intent.getFlags());
                    AlarmManager manager = (AlarmManager)appctx.getSystemService(Context.ALARM_SERVICE);
                    // Relaunch the app 3 seconds after exiting
                    long restart_time = System.currentTimeMillis() + 3000;
                    manager.set(AlarmManager.RTC, restart_time, intent);
                    // The exit comes after the alarm is set, so the scheduled relaunch is already
                    // registered with the system when the app shuts down.
                    mTvMainActivity.prepareToExit();
				}
	        };

			// Passing false selects the update-style dialog builder.
			createPromptDialog(null, mContext.getResources().getString(R.string.AutoUpdateTv_DiffUpdateDoneMessage),
                    mContext.getResources().getString(R.string.AutoUpdateTv_Restart),
                    mContext.getResources().getString(R.string.AutoUpdateTv_DoItLater),
                    pos_listener, false);
		}
	}

	/**
	 * Passes no positive text, so createPromptDialog focuses the negative Confirm button, which
	 * only dismisses the dialog.
	 */
	private void showLowDiskSpaceDialog() {
        if ( mIsManualUpdate )  {
            OnClickListener click_listener = null;
            createPromptDialog(mContext.getResources().getString(R.string.AutoUpdateTv_LowDiskSpaceTitle),
                    mContext.getResources().getString(R.string.AutoUpdateTv_LowDiskSpaceMessage),
                    null,
                    mContext.getResources().getString(R.string.AutoUpdateTv_Confirm),
                    click_listener, false);
		}
	}

	/**
	 * On the main thread, this reuses an existing bar or builds one whose negative button sends
	 * the download to the background. That button hides the bar and drops the APK download back to
	 * the 100 KB/s cap. Every call clears the background flag and shows the bar.
	 */
	private void createProgressBar() {
        if ( mIsManualUpdate ) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (mProgressBar == null) {
                        OnClickListener click_listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mUpdateInBackground = true;
                                try {
                                    // A failure in hide() is ignored so that the speed change
                                    // below still happens.
                                    mProgressBar.hide();
                                } catch (Exception e) {
                                    // ignore
                                }
                                mApkUpdater.resetDownloadInfo(DOWNLOAD_SPEED_100KBPS, true);
                            }
                        };
                        mProgressBar = newProgressBar(click_listener);
                    }
                    mUpdateInBackground = false;
                    mProgressBar.show();
                }
            });
        }
	}

	/**
	 * The progress value is truncated to an int (62.5 becomes 62); while the background flag is
	 * set, the bar stays hidden.
	 */
	private void refrashProgressBar(final double progress) {
        if ( mIsManualUpdate ) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (mProgressBar != null) {
                        mProgressBar.setProgress((int) progress);
                        if (mUpdateInBackground == false) {
                            mProgressBar.show();
                        } else {
                            mProgressBar.hide();
                        }
                    }
                }
            });
        }
	}
	
	/**
	 * Hides, cancels and then nulls the bar, so the next createProgressBar builds a fresh one.
	 */
	private void removeProgressBar() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (mProgressBar != null) {
                    mProgressBar.hide();
                    mProgressBar.cancel();
                    mProgressBar = null;
                }
            }
        });
	}
	
	/**
	 * The dialog's only button is the negative one, labelled for background download and wired to
	 * the given listener.
	 */
	private CustomProgressDialog newProgressBar(OnClickListener click_listener) {
		CustomProgressDialog prog_bar = new CustomProgressDialog(mContext);
		prog_bar.setMessage(mContext.getResources().getString(R.string.AutoUpdateTv_DowdloadProgress));
        prog_bar.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.AutoUpdateTv_DowdloadInBackground), click_listener);
		return prog_bar;
	}

    /**
     * Builds and shows a prompt on the main thread; the negative button always just dismisses. A
     * true not_update_dialog selects the plain CustomDialog builder, and false selects the
     * CustomUpdateDialog builder.
     */
    private void createPromptDialog(String title, String content,
                                    String pos_text, String neg_text,
                                    OnClickListener pos_listener,
                                    boolean not_update_dialog) {

		OnClickListener neg_listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // Any previous prompt is dismissed first, so only one prompt from this class is
                // tracked at a time.
                if (mUpdateDoneDialog != null)
                    mUpdateDoneDialog.dismiss();

                CustomDialog.Builder builder;
                if ( not_update_dialog ) {
                    builder = new CustomDialog.Builder(mContext);
                } else {
                    //for update
                    builder = new CustomUpdateDialog.Builder(mContext);
                }
                builder.setTitle(title)
                        .setMessage(content)
                        .setPositiveButton(pos_text, pos_listener)
                        .setNegativeButton(neg_text, neg_listener);

                mUpdateDoneDialog = builder.create();
                mUpdateDoneDialog.show();

                // Focus goes to the positive button, or to the negative one when no positive text
                // was given.
                Button focus_btn;
                if (pos_text != null) {
                    focus_btn = mUpdateDoneDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                } else {
                    focus_btn = mUpdateDoneDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                }
                focus_btn.requestFocus();
            }
        });
	}

	/**
	 * Returns false when there is no active network, when the network is not available, or when
	 * the lookup throws.
	 */
	private boolean isNetworkAvailable(Context context) {
		boolean is_available = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
			if (netWorkInfo != null && netWorkInfo.isAvailable()) {
				is_available = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is_available;
	}

	/**
	 * Runs installNewApk on a new thread, so the dialog click handler does not block on the shell
	 * checks and the install.
	 */
	private void installNewApkAsync() {
        new Thread(new Runnable() {
            public void run() {
                installNewApk();
            }
        }).start();
	}

	private void installNewApk() {
        String local_path = mApkUpdater.getNewApkLocalPath();
        String download_url = mApkUpdater.getNewApkDownloadUrl();

		File apkFile = new File(local_path);
		// Made readable by all users, not only the owner, so that another process such as the
		// installer can open the file.
		apkFile.setReadable(true, false);

		Log.i(TAG, "installNewApk(): apkFullPath = " + local_path);

		// On TCL devices, make sure adbd is running for a silent install
		String model = SystemInfo.getSystemDeviceName();
		// On devices whose name contains the matched substring, adbd is started if it is not
		// already enabled; success or failure is only logged.
		if(model.toLowerCase(Locale.getDefault()).contains("tcl") && !ShellUtils.isAdbEnabled()){
			boolean ret = ShellUtils.startAdbService();
			if(ret){
				Log.i(TAG,"installNewApk: start adbd successful!");
			}else {
				Log.i(TAG,"installNewApk: start adbd failed!");
			}
		}
        
		// Falls back to a fixed file name when the APK's label cannot be read; the name is used
		// only in the log data.
		String app_name = PackageUtils.getAppNameFromApk(mContext, local_path);
        if (app_name == null) {
            app_name = "SeldaNix_TV.apk";
        }

		JSONObject log_info = new JSONObject();
		try {
  			log_info.put("URL", download_url);
			log_info.put("name", app_name);
		} catch (JSONException e) {
			Log.e(TAG, "installNewApk JSON error");
		}

		// A silent install is tried only on those devices, and only when the app is a system app
		// or adb is enabled and online; otherwise the normal installer is used straight away.
		model = SystemInfo.getSystemDeviceName();
		if(model.toLowerCase(Locale.getDefault()).contains("tcl")
                && (PackageUtils.isSystemApplication(mContext.getApplicationContext()) || (ShellUtils.isAdbEnabled() && ShellUtils.isAdbOnline()))) {
			showToast(R.string.AutoUpdateTv_Start_Silent_Install, Toast.LENGTH_LONG, true);
			UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL, 0f, "before", log_info.toString(), "", true);
			// A return of 1 is treated as success and only logged; any other code logs a failure
			// and falls back to the normal installer.
			int retCode =  PackageUtils.installSilent(mContext.getApplicationContext(), local_path);
			if (retCode == 1) {
				Log.i(TAG, "installDownloadApk(): auto close the activity");
			} else {
				UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL, 0f, "fail", log_info.toString(), "", true);
				Log.e(TAG, "installDownloadApk(): installSilent failed! retCode: " + retCode);
				PackageUtils.installNormal(mContext.getApplicationContext(), local_path);
			}
		} else {
			// The skipped silent install is logged with the fail tag before the normal installer
			// starts.
			UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL, 0f, "fail", log_info.toString(), "", true);
			PackageUtils.installNormal(mContext.getApplicationContext(), local_path);
		}
	}

    /**
     * One instance per updater, tagged with that updater's class name. Its ended flag is set under
     * the class lock on any terminal status, and postProcessing reads both instances' flags.
     */
    private class UpdateListener implements AutoUpdater.UpdateListener {
		private String updater_tag_ = null;
        private boolean update_end_ = false;

		public UpdateListener(String tag) { updater_tag_ = tag; }
        public void initial() { update_end_ = false; }
        public boolean isUpdateEnd() { return update_end_; }

		public void onStatusChanged(AutoUpdater.UpdateStatus status) {
			Log.d(TAG, "AutoUpdateTv.mUpdateListener.onStatusChanged() " + updater_tag_ + " " + status.toString());
			switch (status) {
			case STATUS_Processing: {
				// Progress is the mean of both updaters, whichever one reported; for example, APK
				// 80 and diff 40 give 60.
				double total_progress = (mApkUpdater.getUpdateProgress() + mDiffUpdater.getUpdateProgress()) / 2.0;
				refrashProgressBar(total_progress);
                }
				break;
			case STATUS_ReadyAtPrevTime:
            case STATUS_ReadyForUpdate:
            case STATUS_Failed:
			case STATUS_Latest:
				// Uses the same lock as the setup in StartCheckUpdate, so setting this flag and
				// the both-ended check in postProcessing cannot interleave with the other listener
				// doing the same.
				synchronized (AutoUpdater.UpdateListener.class) {
				    update_end_ = true;
					postProcessing();
				}
				break;
			default:
				break;
			}
		}

		public void onProgressUpdated(double progress) {
			Log.d(TAG, "AutoUpdateTv.mUpdateListener.onProgressUpdated() " + updater_tag_ + " " + progress);
            double total_progress = (mApkUpdater.getUpdateProgress() + mDiffUpdater.getUpdateProgress()) / 2.0;
			refrashProgressBar(total_progress);
		}

		/**
		 * Only logged, like onFailed below; result handling is driven by onStatusChanged.
		 */
		public void onFinished(AutoUpdater.UpdateStatus status) {
			Log.d(TAG, "AutoUpdateTv.mUpdateListener.onFinished() " + updater_tag_ + " " + status.toString());
		}

		public void onFailed(int failed_reason) {
			Log.d(TAG, "AutoUpdateTv.mUpdateListener.onFailed() " + updater_tag_ + " " + failed_reason);
		}
	}

}
