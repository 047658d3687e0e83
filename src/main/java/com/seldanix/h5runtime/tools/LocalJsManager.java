package com.seldanix.h5runtime.tools;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.chromium.content.browser.QCastContentViewProxy;

/**
 * Scripts of the home page kept on the device (files/local_js/NAME.js). The page asks for one with
 * jLocalJsManager.loadLocalJs(NAME) and it is evaluated into the page. Failures go to the StatusListener.
 */
public class LocalJsManager {
    private static final String TAG = "LocalJsManager";
    private static final String JS_NAME = "jLocalJsManager";

    public interface StatusListener {
        void onError(String name, String describ1, String describ2);
    }

    private final File mLocalJsDir;
    private final StatusListener mStatusListener;
    private QCastContentViewProxy mContentViewProxy;

    public LocalJsManager(Context ctx, StatusListener listener) {
        mLocalJsDir = new File(ctx.getFilesDir(), "local_js");
        mStatusListener = listener;
    }

    /** The page reaches this manager through the proxy from now on. */
    public void setContentViewProxy(QCastContentViewProxy proxy) {
        mContentViewProxy = proxy;
        mContentViewProxy.addJavascriptInterfaceNoAnnotation(this, JS_NAME);
    }

    /** Evaluates local_js/NAME.js into the page; false (and an error reported) when that fails. */
    public boolean loadLocalJs(String name) {
        File file = new File(mLocalJsDir, name + ".js");
        if (mContentViewProxy == null) {
            notifyError(name, "loadLocalJs: no page", file.getPath());
            return false;
        }
        String script;
        try {
            script = FileUtils.readText(file);
        } catch (IOException e) {
            notifyError(name, "loadLocalJs: " + e, file.getPath());
            return false;
        }
        mContentViewProxy.evaluateJavaScript(script);
        return true;
    }

    public void notifyError(String name, String describ1, String describ2) {
        Log.e(TAG, "error: " + name + " " + describ1 + " " + describ2);
        if (mStatusListener != null) {
            mStatusListener.onError(name, describ1, describ2);
        }
    }
}
