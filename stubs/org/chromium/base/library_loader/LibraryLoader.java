// Stand-in for the Chromium engine's native library loader (org.chromium.base.library_loader.LibraryLoader).
// There is no native engine library here: loading only records that it happened and from which path.
package org.chromium.base.library_loader;

import android.util.Log;

public class LibraryLoader {
    private static final String TAG = "LibraryLoader";

    private static String sContentShellLibraryPath;
    private static boolean sInitialized;

    /** Where a plug-in host keeps the engine library; null = the app's own library dir. */
    public static synchronized void setContentShellLibraryPath(String path) {
        sContentShellLibraryPath = path;
    }

    public static synchronized void ensureInitialized() {
        if (!sInitialized) {
            Log.i(TAG, "ensureInitialized(): engine library path="
                    + (sContentShellLibraryPath == null ? "<app>" : sContentShellLibraryPath));
            sInitialized = true;
        }
    }
}
