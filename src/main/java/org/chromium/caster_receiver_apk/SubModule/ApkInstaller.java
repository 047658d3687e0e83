/*
 * Installs a downloaded APK after the user confirms and reports the outcome. The positive button
 * of showInstallDialog calls installDownloadApk, which works on a worker thread: on matching
 * devices it tries a silent install, otherwise it starts the normal installer. A successful silent
 * install posts showFinishDialog to the main thread, and its positive button launches the new app.
 * Each dialog field holds at most one open dialog, and the previous one is dismissed before the
 * next is shown.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import cn.seldanix.custom_dialog.CustomDialog;
import cn.seldanix.process_utils.PackageUtils;
import cn.seldanix.process_utils.ShellUtils;
import cn.seldanix.process_utils.SystemInfo;
import cn.tvapp88888888.ximalayafm.R;

import java.io.File;
import java.util.Locale;

import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkInstaller {

    protected static final String TAG = "ApkInstaller";
    /**
     * Holds the Activity passed to the constructor; dialogs, resources and the package manager are
     * all reached through it.
     */
    private Context mActivity = null;
    private CustomDialog mPopupDialog = null;
    private CustomDialog mInstallFinishDialog = null;

    public ApkInstaller(Activity activity){
        mActivity = activity;
    }

    public void showInstallDialog(final String app_path, final String url, final String app_oriname) {
        DialogInterface.OnClickListener pos_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                installDownloadApk(app_path, url, app_oriname);
            }
        };
        DialogInterface.OnClickListener neg_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        String positive_string = mActivity.getResources().getString(R.string.download_start_install);
        String negative_string = mActivity.getResources().getString(cn.seldanix.base.R.string.JsDialog_Cancel);
        String message_content = mActivity.getResources().getString(R.string.download_install_app);
        // The label read from the APK is preferred; the caller's original name is used only when
        // the APK gives no name.
        String app_name = PackageUtils.getAppNameFromApk(mActivity, app_path);
        if(app_name == null){
            app_name = app_oriname;
        }
        // The message resource carries the AAAA placeholder, which is replaced by the app name
        // followed by a space.
        message_content = message_content.replace("AAAA", app_name + " ");
        if(mPopupDialog != null){
            mPopupDialog.dismiss();
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(mActivity)
                .setTitle(mActivity.getResources().getString(R.string.download_app_download_done))
                .setMessage(message_content)
                .setPositiveButton(positive_string, pos_listener)
                .setNegativeButton(negative_string, neg_listener);
        // Clearing the field on dismiss means the check above only dismisses a dialog that is
        // still open.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener(){
            public void onDismiss(DialogInterface dialog){
                mPopupDialog = null;
            }
        });
        mPopupDialog = builder.create();
        mPopupDialog.show();
    }

    public void installDownloadApk(final String app_path, final String url, final String app_oriname) {
        File file = new File(app_path);
        // app_path must have a parent directory. The path is split here and rejoined on the
        // thread, so /sdcard/dl/a.apk gives directory /sdcard/dl, file a.apk, and the same full
        // path again.
        final String local_dir = file.getParentFile().getAbsolutePath();
        final String local_filename = file.getName();

        Log.i(TAG, "installDownloadApk(): APK path=" + local_dir +" file_name=" + local_filename);
        // Both user-log entries are packed on the calling thread before the install thread starts,
        // so they are recorded whatever the install result.
        UserLog.packUserLogMessage(UserLog.USER_ACTION_MORETV, 0f, local_filename, "install", "", true);
        UserLog.packUserLogMessage(UserLog.USER_ACTION_APK_DOWNLOAD, 0f, "1", app_oriname, "", true);
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                String apkFullPath = local_dir + "/" + local_filename;
                Log.i(TAG, "installDownloadApk(): apkFullPath = " + apkFullPath);
                // On devices whose system name contains the matched substring, the ADB service is
                // started if it is not already enabled, so the silent-install check below can find
                // it online. The start result is only logged.
                if (SystemInfo.getSystemDeviceName().toLowerCase(Locale.getDefault())
                    .contains("tcl")) {
                    if(!ShellUtils.isAdbEnabled()){
                        boolean ret = ShellUtils.startAdbService();
                        if(ret){
                            Log.i(TAG, "startAdbService: start adbd successful");
                        }
                        else{
                            Log.i(TAG, "startAdbService: start adbd failed");
                        }
                    }
                }
                String app_name = PackageUtils.getAppNameFromApk(mActivity, apkFullPath);
                if(app_name == null){
                    app_name = app_oriname;
                }
                JSONObject log_info = new JSONObject();
                // If a put fails, the error is logged and the JSON attached to the install log
                // stays partial.
                try{
                    log_info.put("URL", url);
                    log_info.put("name", app_name);
                } catch(JSONException ex){
                    Log.e(TAG, "installDownloadApk JSON error");
                }
                // Silent install is tried only on a matching device that is either a system
                // application or has ADB enabled and online. Every other case records a fail entry
                // and uses the normal installer.
                if (SystemInfo.getSystemDeviceName().toLowerCase(Locale.getDefault())
                    .contains("tcl")
                    && (PackageUtils.isSystemApplication(mActivity.getApplicationContext())
                    || (ShellUtils.isAdbEnabled() && ShellUtils.isAdbOnline()))) {
                    String start_silent_install = mActivity.getResources().getString(R.string.START_SILENT_INSTALL);
                    showToast(start_silent_install + app_name, Toast.LENGTH_LONG);
                    int retCode = PackageUtils.installSilent(
                                          mActivity.getApplicationContext(), apkFullPath);
                    // A return code of 1 counts as success. Any other code is logged, and the
                    // normal installer is started instead so the user can still install.
                    if (retCode == 1) {
                        UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL, 0f, "success", log_info.toString(), "", true);
                        Log.i(TAG, "installDownloadApk(): installSilent successful!");
                        final String name = app_name;
                        final String path = apkFullPath;
                        // The finish dialog is posted to the main looper because it is UI work
                        // requested from this worker thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable(){
                            public void run(){
                                showFinishDialog(name, path);
                            }
                        });
                    } else {
                        UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL, 0f, "fail", log_info.toString(), "", true);
                        Log.e(TAG, "installDownloadApk(): installSilent failed! "
                                + "retCode: " + retCode);
                        PackageUtils.installNormal(mActivity.getApplicationContext(), apkFullPath);
                    }
                } else {
                    UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL, 0f, "fail", log_info.toString(), "", true);
                    PackageUtils.installNormal(mActivity.getApplicationContext(), apkFullPath);
                }
                // ADB is released whenever it is enabled at the end, whichever branch ran and
                // whether or not this thread started it.
                if (ShellUtils.isAdbEnabled()) {
                    ShellUtils.releaseAdb();
                }
            }
        }).start();
    }

    public void showFinishDialog(String app_name, String full_path) {
        final String apk_path = full_path;
        DialogInterface.OnClickListener pos_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The package name is read from the APK only when the user chooses to open the
                // app, then used to look up its launch intent.
                String packname = PackageUtils.getAppPackageName(mActivity, apk_path);
                openNativeApp(packname);
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener neg_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        if(mInstallFinishDialog != null){
                mInstallFinishDialog.dismiss();
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(mActivity)
                .setTitle(null)
                .setMessage(app_name + mActivity.getResources().getString(R.string.SILENCE_INSTALL_FINISH_MESSAGE))
                .setPositiveButton(mActivity.getResources().getString(R.string.SILENCE_INSTALL_FINISH_MESSAGE_POSITIVE_BUTTON), pos_listener)
                .setNegativeButton(mActivity.getResources().getString(R.string.SILENCE_INSTALL_FINISH_MESSAGE_NEGATIVE_BUTTON), neg_listener);
        mInstallFinishDialog = builder.create();
        mInstallFinishDialog.show();
        // Focus is put on the positive button after show, so the default key press chooses opening
        // the app.
        Button positive = mInstallFinishDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.requestFocus();
    }
    private void openNativeApp(String package_name) {
        Intent intent = new Intent();
        intent = mActivity.getPackageManager().getLaunchIntentForPackage(package_name);

        // A null launch intent, such as for a package with no launcher activity, is only logged.
        if (intent != null) {
            mActivity.startActivity(intent);
        } else {
            Log.e(TAG,"Open Apk failed!");
        }
    }
    private void showToast(final String message, final int duration){
        // Posting to the main looper lets the install thread show toasts, which must be created on
        // a thread with a looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            public void run(){
                Toast.makeText(mActivity,message,duration).show();
            }
        });
    }
}
