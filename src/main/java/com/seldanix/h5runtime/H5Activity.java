package com.seldanix.h5runtime;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ryg.dynamicload.DLBasePluginActivity;

import org.chromium.base.library_loader.LibraryLoader;

/**
 * The activity an HTML5 runtime runs in. onCreate takes the runtime through the browser's start:
 * preBrowserStart, the startup parameters, the engine library, onLibraryLoaded (browser so loaded),
 * starting, ready and the home page.
 */
public abstract class H5Activity extends DLBasePluginActivity {
    private static final String TAG = "H5Activity";

    /** When true, onCreate does not start the browser. */
    protected boolean mSkipLaunchBrowser = false;

    private final RuntimeProxy mRuntimeProxy = new RuntimeProxy();
    private RuntimeMain mRuntimeMain;

    public RuntimeProxy getRuntimeProxy() {
        return mRuntimeProxy;
    }

    public Activity getActualActivity() {
        return that;
    }

    protected abstract boolean isSeldaNixInternalProject();

    protected PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mSkipLaunchBrowser) {
            return;
        }
        mRuntimeMain = new RuntimeMain(getActualActivity(), mRuntimeProxy);
        mRuntimeMain.preBrowserStart();
        mRuntimeMain.loadStartupParameters();
        LibraryLoader.ensureInitialized();
        onLibraryLoaded();
        mRuntimeMain.startBrowser();
    }

    /** The engine library is loaded: the browser's views and modules are built. */
    protected void onLibraryLoaded() {
        mRuntimeMain.onBrowserSoLoaded();
    }
}
