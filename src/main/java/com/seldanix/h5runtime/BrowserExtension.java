package com.seldanix.h5runtime;

import android.util.Log;

/**
 * Settings the runtime hands to the engine besides its command-line switches. The engine stand-in
 * takes none, so they are only logged.
 */
public class BrowserExtension {
    private static final String TAG = "BrowserExtension";

    /** The fonts configuration file that is updated from the net (the *_fromnet.xml of --custom-fonts). */
    public static void setCustomFontsConfig(String cfgfile) {
        Log.i(TAG, "setCustomFontsConfig(): " + cfgfile);
    }
}
