/*
 * Builds the runtime's module hub and takes the runtime's helpers, then the proxy's listeners,
 * through the browser's start phases. The constructor links the proxy to this object and registers
 * the proxy, the homepage location and the touch dispatcher; onBrowserSoLoaded adds the modules
 * that depend on the engine. The calls must come in order: startBrowser reads the PageTabsManager,
 * which exists only after onBrowserSoLoaded. The home page becomes ready through a one-shot
 * observer on the tab that is active after the home page load is started.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.chromium.base.CommandLine;

import com.seldanix.h5runtime.input_module.RuntimeMouse;
import com.seldanix.h5runtime.input_module.TouchDispatcher;

/**
 * Builds the runtime's modules and takes them through the browser's start. In every phase the runtime's
 * own helpers run before the listeners given to the RuntimeProxy.
 */
public class RuntimeMain {
    private static final String TAG = "RuntimeMain";

    /**
     * A part of the runtime that takes part in the browser's start phases.
     */
    public static abstract class Helpers {
        /**
         * Shared by every helper: the context, the hub, and the proxy read from the hub once at
         * construction.
         */
        protected Context mContext;
        protected ModuleHub mModuleHub;
        protected RuntimeProxy mRuntimeProxy;

        public Helpers(Context ctx, ModuleHub mh) {
            mContext = ctx;
            mModuleHub = mh;
            // The proxy must already be in the hub when a helper is built; the RuntimeMain
            // constructor puts it there before it creates ContentShellHelper.
            mRuntimeProxy = mh.quickGet(RuntimeProxy.class);
        }

        /**
         * Each phase hook is empty, so a subclass overrides only the phases it takes part in.
         */
        public void preBrowserStart() {
        }

        public void onBrowserSoLoaded() {
        }

        public void onBrowserStarting() {
        }

        public void onBrowserReady() {
        }

        public void onHomepageReady() {
        }
    }

    private final Context mContext;
    private final RuntimeProxy mRuntimeProxy;
    private final ModuleHub mModuleHub = new ModuleHub();
    private final ArrayList<Helpers> mHelpers = new ArrayList<Helpers>();
    private final ContentShellHelper mContentShellHelper;

    public RuntimeMain(Context ctx, RuntimeProxy proxy) {
        mContext = ctx;
        mRuntimeProxy = proxy;
        // This comes first because the proxy's getModuleHub goes through this object, and every
        // part lookup on the proxy depends on it.
        mRuntimeProxy.setRuntimeMain(this);

        mModuleHub.putModule(proxy);
        mModuleHub.putModule(new HomepageLocation());
        mModuleHub.putModule(new TouchDispatcher(mModuleHub));

        mContentShellHelper = new ContentShellHelper(ctx, mModuleHub);
        // Helpers run in list order in each phase; the content shell helper is added here, right
        // after the hub is filled.
        mHelpers.add(mContentShellHelper);
    }

    ModuleHub getModuleHub() {
        return mModuleHub;
    }

    ContentShellHelper getContentShellHelper() {
        return mContentShellHelper;
    }

    public void preBrowserStart() {
        for (Helpers helper : mHelpers) {
            helper.preBrowserStart();
        }
        for (RuntimeProxy.RuntimeListener listener : mRuntimeProxy.getListeners()) {
            listener.preBrowserStart();
        }
    }

    /** A fresh command line: the switches of startup_parameters, then those appended through the proxy. */
    public void loadStartupParameters() {
        // A fresh, empty command line replaces any earlier one. The proxy therefore keeps its
        // switches pending until onCommandLineReady, which appends them after the helper's startup
        // parameters.
        CommandLine.init(null);
        mContentShellHelper.loadStartupParameter();
        mRuntimeProxy.onCommandLineReady();
    }

    public void onBrowserSoLoaded() {
        for (Helpers helper : mHelpers) {
            helper.onBrowserSoLoaded();
        }
        // The shell manager and the content view proxy are in the hub now.
        mModuleHub.putModule(new SystemJsDelegate(mContext, mModuleHub));
        // These modules are in the hub before the listeners are told, so a listener's
        // onBrowserSoLoaded can already reach them through the proxy.
        mModuleHub.putModule(new PageTabsManager(mModuleHub));
        mModuleHub.putModule(new BrowserNavigationDelegate(mContext, mModuleHub));
        mModuleHub.putModule(new RuntimeMouse(mContext, mModuleHub));

        for (RuntimeProxy.RuntimeListener listener : mRuntimeProxy.getListeners()) {
            listener.onBrowserSoLoaded();
        }
    }

    /** Starting, ready, then the home tab; its first document makes the home page ready. */
    public void startBrowser() {
        // Every helper and every listener finishes the starting phase before any of them gets
        // onBrowserReady.
        for (Helpers helper : mHelpers) {
            helper.onBrowserStarting();
        }
        for (RuntimeProxy.RuntimeListener listener : mRuntimeProxy.getListeners()) {
            listener.onBrowserStarting();
        }
        for (Helpers helper : mHelpers) {
            helper.onBrowserReady();
        }
        for (RuntimeProxy.RuntimeListener listener : mRuntimeProxy.getListeners()) {
            listener.onBrowserReady();
        }

        mContentShellHelper.loadHomePage();

        // The tab that is active just after loadHomePage is taken as the home tab. If none is
        // active, the home page ready phase never fires.
        final PageTab home_pagetab = mModuleHub.quickGet(PageTabsManager.class).getActivePageTab();
        if (home_pagetab == null) {
            Log.e(TAG, "startBrowser(): no home tab");
            return;
        }
        // The observer removes itself on the first document, so onHomepageReady runs once even
        // though each later load, back or reload fires documentLoadedInFrame again.
        home_pagetab.addObserver(new WebContentObserverWrap() {
            @Override
            public void documentLoadedInFrame(long frameId) {
                home_pagetab.removeObserver(this);
                onHomepageReady();
            }
        });
    }

    /**
     * Helpers run first, then the listeners, as in the other phases.
     */
    private void onHomepageReady() {
        for (Helpers helper : mHelpers) {
            helper.onHomepageReady();
        }
        for (RuntimeProxy.RuntimeListener listener : mRuntimeProxy.getListeners()) {
            listener.onHomepageReady();
        }
    }
}
