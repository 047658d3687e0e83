package cn.seldanix.custom_dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The update download progress: a horizontal bar, 0..100, that may be shown again after its button
 * hid it.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setMax(100);
    }
}
