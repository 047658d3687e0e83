package com.seldanix.h5runtime;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The named tabs, one shell each. The active tab is the shell manager's active shell. A tab is launched
 * once per name; launching a name again switches to the tab. A launch lasts until the tab's first
 * document has loaded; a newer launch cancels one still on the way unless it was made not cancelable.
 */
public class PageTabsManager {
    private static final String TAG = "PageTabsManager";

    private final ModuleHub mModuleHub;
    private final LinkedHashMap<String, PageTab> mTabs = new LinkedHashMap<String, PageTab>();
    private PageTab mLastLaunchedTab;
    private int mTabCount = 0;

    /** Launch state of a tab whose first document has not loaded yet. */
    private static class Launch {
        boolean mCancelable = true;
        Runnable mCallback;
    }

    private final LinkedHashMap<PageTab, Launch> mLaunches = new LinkedHashMap<PageTab, Launch>();

    public PageTabsManager(ModuleHub hub) {
        mModuleHub = hub;
    }

    public PageTab getActivePageTab() {
        Shell active_shell = shellManager().getActiveShell();
        if (active_shell == null) {
            return null;
        }
        for (PageTab tab : mTabs.values()) {
            if (tab.getShell() == active_shell) {
                return tab;
            }
        }
        return null;
    }

    /** "" when no tab is active. */
    public String getActiveTabName() {
        PageTab tab = getActivePageTab();
        return tab != null ? tab.getTabName() : "";
    }

    /**
     * setting_json (may be null): tab_name, disable_mouse_mode, has_phone_control_page,
     * loading_display_name. Returns "existedTab" when a tab of that name exists (it is switched to),
     * else the new tab's name.
     */
    public String launchTab(String url, String setting_json) {
        dropClosedTabs();

        String tab_name = null;
        if (setting_json != null) {
            try {
                tab_name = new JSONObject(setting_json).optString("tab_name", null);
            } catch (JSONException e) {
                Log.w(TAG, "launchTab(): bad setting " + setting_json);
            }
        }
        if (tab_name == null || tab_name.isEmpty()) {
            tab_name = "tab_" + (++mTabCount);
        }

        PageTab existed = mTabs.get(tab_name);
        if (existed != null) {
            switchTo(existed);
            return "existedTab";
        }

        Log.i(TAG, "launchTab(): tab_name=" + tab_name + " url=" + url);
        final PageTab tab = new PageTab(tab_name, setting_json, shellManager().launchShell(url));
        final long launch_time = SystemClock.elapsedRealtime();

        for (PageTab launching : new ArrayList<PageTab>(mLaunches.keySet())) {
            if (mLaunches.get(launching).mCancelable) {
                Log.i(TAG, "launchTab(): cancel launching of " + launching.getTabName());
                closeTab(launching);
            }
        }
        mTabs.put(tab_name, tab);
        mLaunches.put(tab, new Launch());
        mLastLaunchedTab = tab;

        tab.addObserver(new WebContentObserverWrap() {
            @Override
            public void documentLoadedInFrame(long frameId) {
                tab.removeObserver(this);
                mModuleHub.quickGet(RuntimeProxy.class).onLogNewTabLoading(tab.getUrl(), tab.getWebTitle(),
                        SystemClock.elapsedRealtime() - launch_time, "loaded");
                Launch launch = mLaunches.remove(tab);
                if (launch != null && launch.mCallback != null) {
                    launch.mCallback.run();
                }
            }
        });

        mModuleHub.quickGet(RuntimeProxy.class).onTabSwitchTo(tab_name);
        return tab_name;
    }

    /** The home tab becomes the active one and every other tab is closed. */
    public void resetDefaultTab() {
        PageTab home = mTabs.get(ShellManager.TAB_HOME);
        if (home == null || home.getShell().isDestroyed()) {
            Log.w(TAG, "resetDefaultTab(): no home tab");
            return;
        }
        switchTo(home);
        for (PageTab tab : new ArrayList<PageTab>(mTabs.values())) {
            if (tab != home) {
                closeTab(tab);
            }
        }
    }

    /** The tab launched last cannot be cancelled by a newer launch. */
    public void setNotCancelable() {
        Launch launch = mLaunches.get(mLastLaunchedTab);
        if (launch != null) {
            launch.mCancelable = false;
        }
    }

    /** Runs when the tab launched last has loaded its first document (at once if it already has). */
    public void setTabLaunchedCallback(Runnable r) {
        Launch launch = mLaunches.get(mLastLaunchedTab);
        if (launch != null) {
            launch.mCallback = r;
        } else if (mLastLaunchedTab != null) {
            r.run();
        }
    }

    private void switchTo(PageTab tab) {
        if (getActivePageTab() != tab) {
            shellManager().showShell(tab.getShell());
            mModuleHub.quickGet(RuntimeProxy.class).onTabSwitchTo(tab.getTabName());
        }
    }

    private void closeTab(PageTab tab) {
        mTabs.remove(tab.getTabName());
        mLaunches.remove(tab);
        shellManager().closeShell(tab.getShell());
    }

    private void dropClosedTabs() {
        for (PageTab tab : new ArrayList<PageTab>(mTabs.values())) {
            if (tab.getShell().isDestroyed()) {
                mTabs.remove(tab.getTabName());
                mLaunches.remove(tab);
            }
        }
    }

    private ShellManager shellManager() {
        return mModuleHub.quickGet(ShellManager.class);
    }
}
