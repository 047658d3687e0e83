package com.seldanix.h5runtime;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import org.chromium.base.CommandLine;
import org.chromium.content_shell.ShellManager;

/**
 * The system script every page gets (raw/system_js): extracted into the app's files on a worker thread
 * and handed to the engine by switch before the home tab opens. It also knows the home navigation: the
 * home page location is the tab root.
 */
public class SystemJsDelegate {
    private static final String TAG = "SystemJsDelegate";
    private static final String SWITCH_SYSTEM_JS = "system-js-path";

    private static CountDownLatch sExtracted = new CountDownLatch(0);
    private static HomepageLocation sHomepageLocation;

    private final Context mContext;
    private final ModuleHub mModuleHub;

    public SystemJsDelegate(Context ctx, ModuleHub hub) {
        mContext = ctx;
        mModuleHub = hub;
        sHomepageLocation = hub.quickGet(HomepageLocation.class);

        final CountDownLatch extracted = new CountDownLatch(1);
        sExtracted = extracted;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    extractSystemJs();
                } finally {
                    extracted.countDown();
                }
            }
        }, TAG).start();
    }

    public static void waitSystemJsExtracted() {
        try {
            sExtracted.await();
        } catch (InterruptedException e) {
            Log.w(TAG, "waitSystemJsExtracted(): interrupted");
            Thread.currentThread().interrupt();
        }
    }

    /** Whether the url is the home page location (the part after '#' aside). */
    public static boolean isTabRoot(String url) {
        String root = sHomepageLocation != null ? sHomepageLocation.getLocation() : null;
        if (url == null || root == null) {
            return false;
        }
        return stripFragment(url).equals(stripFragment(root));
    }

    /** The home tab goes back to the home page location when it has navigated away from it. */
    public void backToHomeNavConfig() {
        PageTab tab = mModuleHub.quickGet(PageTabsManager.class).getActivePageTab();
        String root = sHomepageLocation.getLocation();
        if (tab != null && tab.getTabName().equals(ShellManager.TAB_HOME) && root != null
                && !isTabRoot(tab.getUrl())) {
            Log.i(TAG, "backToHomeNavConfig(): home tab back to " + root);
            tab.getShell().loadUrl(root);
        }
    }

    private void extractSystemJs() {
        File dir = new File(mContext.getFilesDir(), "system_js");
        File file = new File(dir, "system.js");
        try {
            dir.mkdirs();
            InputStream in = mContext.getResources().openRawResource(
                    com.seldanix.h5runtime.resource.R.raw.system_js);
            OutputStream out = new FileOutputStream(file);
            try {
                FileUtils.copyStream(in, out);
            } finally {
                in.close();
                out.close();
            }
            CommandLine.getInstance().appendSwitchWithValue(SWITCH_SYSTEM_JS, file.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "extractSystemJs(): failed, " + e);
        }
    }

    private static String stripFragment(String url) {
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }
}
