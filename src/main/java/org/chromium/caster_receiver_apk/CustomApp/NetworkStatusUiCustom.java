/*
 * Shows a custom dialog asking the user to configure Wi-Fi, replacing the base class's
 * network-configuration dialog. The dialog is built lazily with a title, a message and a single
 * negative button, all taken from string resources. It is kept in the inherited mNetConfigDialog
 * field so later calls reuse that state.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.content.DialogInterface;

import cn.seldanix.custom_dialog.CustomDialog;
import cn.tvapp88888888.ximalayafm.R;

import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class NetworkStatusUiCustom extends NetworkStatusUi{
    private static final String TAG ="NetworkStatusUiCustom";

    public NetworkStatusUiCustom(TvMainActivity activity){
        super(activity);
    }

    @Override
    protected void showNetworkConfigDialog(){
        // The null check makes this method do nothing once a dialog exists; the field is not
        // cleared here on dismiss, so a dismissed dialog is not rebuilt or shown again by this
        // method.
        if(mNetConfigDialog == null){
            DialogInterface.OnClickListener neg_listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button dismisses the dialog itself, so no separate close action
                    // is needed.
                    dialog.dismiss();
                    if (!mIsHomepageReady) {
                    }
                }
            };
            // The builder uses the actual activity as its window context, while the texts come
            // from the main activity's resources.
            CustomDialog.Builder builder = new CustomDialog.Builder(mTvMainActiviy.getActualActivity())
                    .setTitle(mTvMainActiviy.getResources().getString(R.string.NEED_CONFIG_WIFI_TITLE))
                    .setMessage(mTvMainActiviy.getResources().getString(R.string.NEED_CONFIG_WIFI_MESSAGE))
                    .setNegativeButton(mTvMainActiviy.getResources().getString(R.string.NEED_CONFIG_WIFI_NO), neg_listener);


            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            mNetConfigDialog = builder.create();
            mNetConfigDialog.show();
        }
    }
}
