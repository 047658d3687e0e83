/*
 * Manages back and forward across page tabs, treating the home tab as the root that back always
 * leads to. Back from a non-home tab steps back in the content view's history, or opens the home
 * tab when there is no history. Opening home remembers the page and tab settings being left, and
 * forward from home reopens that page in a new tab. Collaborators are fetched from ModuleHub on
 * every call, and the constructor needs RuntimeProxy and ShellManager already registered there.
 * When the shell manager reports no active shell, the crash is reported and home is reopened on
 * the main thread.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.chromium.content.browser.QCastContentViewProxy;
import org.chromium.content_shell.ShellManager;

public class BrowserNavigationDelegate  {
    private static final String TAG = "BrowserNavigationDelegate";

    private ModuleHub mModuleHub;
    private Context   mContext;
    private RuntimeProxy mRuntimeProxy;

    /**
     * Written only by navBackToHomePage and never cleared here, so once a page has been
     * remembered, forward stays possible from home.
     */
    private String mUrlBeforeBackHome;
    private String mTabSettingBeforeBackHome;

    /**
     * Handler on the main looper, so the home navigation requested by the shell callback runs on
     * the main thread whatever thread the callback arrives on.
     */
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public BrowserNavigationDelegate(Context activity_context, ModuleHub mh) {
        mContext = activity_context;
        mModuleHub = mh;

        mRuntimeProxy = mModuleHub.quickGet(RuntimeProxy.class);

        ShellManager shell_manager = mModuleHub.quickGet(ShellManager.class);

        shell_manager.addAccidentListener (new ShellManager.AccidentListener() {
            @Override
            public void onNoActiveShell() {
                Log.e(TAG, "BrowserNavigationDelegate: found all active shell gone, " +
                        "will auto back to home page");
                mRuntimeProxy.onAllTabCrashed();
                // Posted rather than called directly, so navigation happens on the main thread
                // after onAllTabCrashed has been reported.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        navBackToHomeMainPage();
                    }
                });
            }
        });
    }

    /**
     * Back is allowed from any tab other than home; navGoBack then chooses between history back
     * and reopening home.
     */
    public boolean navCanGoBack() {
        boolean can_go_back = false;
        PageTab page_tab = getActivePageTab();
        if (page_tab == null) {
            Log.w(TAG, "navCanGoBack(): active PageTab is null");
            return can_go_back;
        }

        if (!page_tab.getTabName().equals(ShellManager.TAB_HOME)) {
            can_go_back = true;
        }

        return can_go_back;
    }

    /**
     * On the home tab, forward depends only on whether a page was remembered when home was opened;
     * on other tabs it follows the content view history.
     */
    public boolean navCanGoForward() {
        boolean can_go_forward = false;
        PageTab page_tab = getActivePageTab();
        if (page_tab == null) {
            Log.w(TAG, "navCanGoForward(): active PageTab is null");
            return can_go_forward;
        }

        if (page_tab.getTabName().equals(ShellManager.TAB_HOME)) {
            if (mUrlBeforeBackHome != null) {
                can_go_forward = true;
            }  else {
                can_go_forward = false;
            }
        } else {
            can_go_forward = contentViewProxy().canGoForward();
        }

        return can_go_forward;
    }

    public void navGoBack() {
        if (navCanGoBack()) {
            PageTab page_tab = getActivePageTab();
            if (page_tab == null) {
                Log.w(TAG, "navGoBack(): active PageTab is null");
                return;
            }

            Log.i(TAG, "navGoBack(): mCurrentUrl=" + page_tab.getUrl());
            // back to previous page for the current tab.

            if ( contentViewProxy().canGoBack()) {
                contentViewProxy().goBack();
            } else {
                navBackToHomePage();
            }
        }
    }

    public void navGoForward() {
        if (navCanGoForward()) {
            PageTab page_tab = getActivePageTab();
            if (page_tab == null) {
                Log.w(TAG, "navGoForward(): active PageTab is null");
                return;
            }

            Log.i(TAG, "navGoForward(): mCurrentUrl=" + page_tab.getUrl() +
                    " mUrlBeforeBackHome=" + mUrlBeforeBackHome);
            // Forward from home is not a history step: it relaunches the remembered URL with its
            // remembered settings.
            if (page_tab.getTabName().equals(ShellManager.TAB_HOME)) {
                navToUrlInNewTab(mUrlBeforeBackHome, mTabSettingBeforeBackHome);
            } else {
                contentViewProxy().goForward();
            }
        }
    }

    // back to home page and reset the home navigation config of the js delegate.
    public void navBackToHomeMainPage() {
        navBackToHomePage();
        mModuleHub.quickGet(SystemJsDelegate.class).backToHomeNavConfig();
    }

    // only back to home page, remembering the page left so that it can be reopened by forward.
    public void navBackToHomePage() {
        // Whether we are already home is decided by the active tab name matching TAB_HOME, the
        // same test the other navigation checks use.
        PageTabsManager tabs_manager = mModuleHub.quickGet(PageTabsManager.class);
        if (tabs_manager.getActiveTabName().equals(ShellManager.TAB_HOME)) {
            Log.i(TAG, "navBackToHomeShell(): already at home shell");
        } else {
            Log.i(TAG, "navBackToHomeShell(): ENTER");
            PageTab page_tab = tabs_manager.getActivePageTab();
            if (page_tab != null) {
                // Pages whose URL contains about:blank are not remembered, so the earlier
                // remembered page and settings stay in place for forward.
                if (page_tab.getUrl().indexOf("about:blank") < 0) {
                    mTabSettingBeforeBackHome = page_tab.getSettings();
                    mUrlBeforeBackHome = page_tab.getUrl();
                }
            }

            PageTabsManager page_tab_manager = mModuleHub.quickGet(PageTabsManager.class);

            // name shown on the loading page while the home tab is launched
            String back_to_homepage = mContext.getResources()
                    .getString(com.seldanix.h5runtime.resource.R.string.BackToHomepage);

            // The tab_name in these settings is what later lets isCurrentHomePage and the back and
            // forward checks recognise this tab as home.
            String result = page_tab_manager.launchTab(getHomePageUrl(),
                    "{\"tab_name\":\"" + ShellManager.TAB_HOME + "\","
                    + "\"disable_mouse_mode\":true,"
                    + "\"has_phone_control_page\":true,"
                    + "\"loading_display_name\":\"" + back_to_homepage + "\"}");

            // With "existedTab" the default tab is reset at once; otherwise the launch is made not
            // cancelable and the reset waits for the launched callback.
            if ( result.equals("existedTab")) {
                page_tab_manager.resetDefaultTab();
            } else {
                page_tab_manager.setNotCancelable();
                page_tab_manager.setTabLaunchedCallback(new Runnable() {
                    @Override
                    public void run() {
                        mModuleHub.quickGet(PageTabsManager.class).resetDefaultTab();
                    }
                });
            }
        }
    }

    public void navToNewTab(String url) {
        navToUrlInNewTab(url, null);
    }

    /**
     * The launch is skipped when the target equals the current URL, for example when forward would
     * reopen the page already shown; target_url must not be null because equals is called on it.
     */
    public void navToUrlInNewTab(String target_url, String setting_json) {
        if (!target_url.equals(getCurrentUrl())) {
            Log.i(TAG, "navToUrlInNewTab(): target_url=" + target_url + " mCurrentUrl="
                    + getCurrentUrl());
            mModuleHub.quickGet(PageTabsManager.class).launchTab(target_url, setting_json);
        }
    }

    // When the url is a tab root and the current tab has navigation history,
    // go back to the home page (which records the setting and url being left).
    public void setCurrentUrl(String url) {
        // The active tab is used without a null check, so this requires an active tab.
        PageTab page_tab = getActivePageTab();
        Log.i(TAG, "setCurrentUrl(): tab_name=" + page_tab.getTabName() + " url=" + url);

        // Only tab-root URLs are handled; reaching one in a tab that has history in either
        // direction sends the user home.
        if (SystemJsDelegate.isTabRoot(url)) {
            QCastContentViewProxy cv_proxy = contentViewProxy();
            if (cv_proxy.canGoForward() || cv_proxy.canGoBack()) { // 在离开的时候要记录一下设置和url
                navBackToHomePage();
            }
        }
    }

    public String getCurrentUrl() {
        PageTab page_tab = getActivePageTab();

        // "about:blank" stands for no active tab, and navToUrlInNewTab compares against it.
        return page_tab != null ? page_tab.getUrl() : "about:blank";
    }

    public boolean isCurrentHomePage() {
        PageTab page_tab = getActivePageTab();

        return page_tab != null ? page_tab.getTabName().equals(ShellManager.TAB_HOME) : false;
    }

    public String getHomePageUrl() {
        return mModuleHub.quickGet(HomepageLocation.class).getLocation();
    }

    public void setWebTitle(String title) {
        PageTab page_tab = getActivePageTab();
        if (page_tab != null) {
            page_tab.setWebTitle(title);
            // Both values go inside single-quoted literals, so they are escaped first; for example
            // the title It's becomes It\'s.
            contentViewProxy().evaluateJavaScript("window.insertIntoWebHistory('" + escapeJsString(title)
                    + "','" + escapeJsString(getCurrentUrl()) + "')");
        } else {
            Log.e(TAG, "setWebTitle(): active PageTab is null");
        }
    }

    public String getWebTitle() {
        PageTab page_tab = getActivePageTab();

        String rval;

        if (page_tab != null)
        {
            rval = page_tab.getWebTitle();
        }
        else
        {
            Log.e(TAG, "getWebTitle(): active PageTab is null");
            // "NONE" is returned when there is no active tab.
            rval = "NONE";
        }

        return rval;
    }

    // escape a value to be put inside a single-quoted javascript string literal
    private static String escapeJsString(String value) {
        // A null value becomes the text null, so the literal reads 'null'.
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; U+2028 and U+2029 are escaped because they can end a JavaScript string
        // literal.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Looked up on every call, so whichever proxy the hub holds at that moment is used.
     */
    private QCastContentViewProxy contentViewProxy() {
        return mModuleHub.quickGet(QCastContentViewProxy.class);
    }

    private PageTab getActivePageTab() {
        return mModuleHub.quickGet(PageTabsManager.class).getActivePageTab();
    }
}
