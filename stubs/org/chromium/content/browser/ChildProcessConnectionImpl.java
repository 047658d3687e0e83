// Stand-in for the Chromium engine's child-process connection (org.chromium.content.browser): no renderer
// processes are started here; it only records where a plug-in host keeps the engine's APK and library.
package org.chromium.content.browser;

import android.util.Log;

public class ChildProcessConnectionImpl {
    private static final String TAG = "ChildProcessConnection";

    private static String sPluginApkPath;
    private static String sPluginLibPath;

    public static synchronized void usePluginProxyService(String apk_path, String content_lib_path) {
        Log.i(TAG, "usePluginProxyService(): apk=" + apk_path + " lib=" + content_lib_path);
        sPluginApkPath = apk_path;
        sPluginLibPath = content_lib_path;
    }
}
