/*
 * Picks which update_dialog layout the shared CustomDialog builder inflates, based on the
 * builder's dpi scale.
 */
package cn.seldanix.custom_dialog;

import android.content.Context;

/**
 * The update prompts: a CustomDialog on the update_dialog layouts.
 */
public class CustomUpdateDialog {

    public static class Builder extends CustomDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        protected int getDialogViewResId() {
            // A scale above 1900 gives the 1080p layout and one below 1000 gives the 960 one.
            // Anything from 1000 to 1900 inclusive gives the default layout.
            float dpi_scale = getDpiScale();
            final int resid;
            if (dpi_scale > 1900) {//1080p
                resid = R.layout.update_dialog_1080p;
            } else if (dpi_scale < 1000) {//960p
                resid = R.layout.update_dialog_960;
            } else {//720p
                resid = R.layout.update_dialog;
            }
            return resid;
        }
    }
}
