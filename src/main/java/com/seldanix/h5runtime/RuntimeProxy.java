/*
 * Gives the activity one object for the runtime's settings, its parts and its listeners. Part
 * getters look their module up in the RuntimeMain's hub, so they need the RuntimeMain constructor
 * to have run; modules added in onBrowserSoLoaded are found only after that phase. Command line
 * switches are held in a list until RuntimeMain builds the command line, and are appended directly
 * after that. Each event is sent to every listener, in the order the listeners were added.
 */
package com.seldanix.h5runtime;

import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.chromium.base.CommandLine;
import org.chromium.content.browser.QCastContentViewProxy;
import org.chromium.content_shell.ShellManager;

/**
 * What the activity sees of the runtime: its settings, its parts, and the listeners that hear the
 * runtime's phases and events.
 */
public class RuntimeProxy {
    private static final String TAG = "RuntimeProxy";

    /**
     * RuntimeMain calls the start phase methods, after the runtime's own helpers. The tab and
     * proxy events are sent as they happen.
     */
    public interface RuntimeListener {
        void onAllTabCrashed();

        void onTabSwitchTo(String tab_name);

        void preBrowserStart();

        void onBrowserSoLoaded();

        void onBrowserStarting();

        void onBrowserReady();

        void onHomepageReady();

        void onBackingOnRoot();

        void onLogNewTabLoading(String url, String title, long elapsed_time, String status);

        void onDownload(String download_url, String origin_download_url, String suggest_name,
                String mime_type, long total_size_bytes);
    }

    /**
     * There is no duplicate check here, so a listener added twice is called twice for each event.
     */
    private final ArrayList<RuntimeListener> mListeners = new ArrayList<RuntimeListener>();
    /**
     * Each entry is a name and value pair, kept in the order it was appended.
     */
    private final ArrayList<String[]> mPendingSwitches = new ArrayList<String[]>();
    /**
     * Set once by onCommandLineReady and never cleared.
     */
    private boolean mCommandLineReady = false;
    private RuntimeMain mRuntimeMain;
    private FrameLayout mBrowserContainer;
    private int mMaxDiskCacheSize = 0;

    void setRuntimeMain(RuntimeMain runtime_main) {
        mRuntimeMain = runtime_main;
    }

    public void addListener(RuntimeListener listener) {
        mListeners.add(listener);
    }

    ArrayList<RuntimeListener> getListeners() {
        // Notifying over a copy lets a listener add another listener during a callback without a
        // ConcurrentModificationException; the new listener is first told on the next event.
        return new ArrayList<RuntimeListener>(mListeners);
    }

    public void setBrowserContainer(FrameLayout layout) {
        mBrowserContainer = layout;
    }

    public FrameLayout getBrowserContainer() {
        return mBrowserContainer;
    }

    public void setMaxDiskCacheSize(int size) {
        mMaxDiskCacheSize = size;
    }

    public int getMaxDiskCacheSize() {
        return mMaxDiskCacheSize;
    }

    /** Accepted only until the home page is loaded. */
    public boolean resetHomepageRetry(int delay_ms, int times) {
        // This is null until a RuntimeMain has been built with this proxy.
        if (mRuntimeMain == null) {
            Log.e(TAG, "resetHomepageRetry(): runtime not started");
            return false;
        }
        return mRuntimeMain.getContentShellHelper().resetHomepageRetry(delay_ms, times);
    }

    public void setHomepageUrl(String url) {
        getModuleHub().quickGet(HomepageLocation.class).setLocation(url);
    }

    /** Kept until the browser's command line is built, then appended to it. */
    public void appendSwitchWithValue(String name, String value) {
        // For example, appendSwitchWithValue("a", "1") made before loadStartupParameters is
        // stored, so the CommandLine.init(null) there does not wipe it. The switch is then added
        // after the startup parameters.
        if (mCommandLineReady) {
            CommandLine.getInstance().appendSwitchWithValue(name, value);
        } else {
            mPendingSwitches.add(new String[] { name, value });
        }
    }

    void onCommandLineReady() {
        mCommandLineReady = true;
        // Pending switches are appended in the order they were given.
        for (String[] sw : mPendingSwitches) {
            CommandLine.getInstance().appendSwitchWithValue(sw[0], sw[1]);
        }
        // Later switches go straight to the command line, so nothing is left here to append again.
        mPendingSwitches.clear();
    }

    public ModuleHub getModuleHub() {
        // This dereferences mRuntimeMain, so it must not be called before the RuntimeMain
        // constructor has run.
        return mRuntimeMain.getModuleHub();
    }

    public QCastContentViewProxy getContentViewProxy() {
        // The hub logs the miss and this returns null until the module has been registered.
        return getModuleHub().quickGet(QCastContentViewProxy.class);
    }

    public ShellManager getShellManager() {
        return getModuleHub().quickGet(ShellManager.class);
    }

    public BrowserNavigationDelegate getNavigation() {
        return getModuleHub().quickGet(BrowserNavigationDelegate.class);
    }

    public FrameLayout getMidLayer() {
        // BrowserMainViewDelegate must be in the hub. When it is missing, quickGet returns null
        // and the call on it fails.
        return getModuleHub().quickGet(BrowserMainViewDelegate.class).getMidLayer();
    }

    public FrameLayout getVideoLayer() {
        return getModuleHub().quickGet(BrowserMainViewDelegate.class).getVideoLayer();
    }

    public void onAllTabCrashed() {
        for (RuntimeListener listener : getListeners()) {
            listener.onAllTabCrashed();
        }
    }

    public void onBackingOnRoot() {
        for (RuntimeListener listener : getListeners()) {
            listener.onBackingOnRoot();
        }
    }

    public void onDownload(String url, String origin_url, String file_name, String mime_type,
            long content_length) {
        for (RuntimeListener listener : getListeners()) {
            listener.onDownload(url, origin_url, file_name, mime_type, content_length);
        }
    }

    /**
     * PageTabsManager calls this when it launches a new tab or shows a tab that is not the active
     * one.
     */
    void onTabSwitchTo(String tab_name) {
        for (RuntimeListener listener : getListeners()) {
            listener.onTabSwitchTo(tab_name);
        }
    }

    /**
     * PageTabsManager calls this when a launched tab's first document loads, with the milliseconds
     * since launch and the status "loaded".
     */
    void onLogNewTabLoading(String url, String title, long elapsed_time, String status) {
        for (RuntimeListener listener : getListeners()) {
            listener.onLogNewTabLoading(url, title, elapsed_time, status);
        }
    }
}
