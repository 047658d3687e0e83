package com.seldanix.h5runtime;

import java.util.ArrayList;

import org.chromium.content_public.browser.WebContents;
import org.chromium.content_public.browser.WebContentsObserver;
import org.chromium.content_shell.Shell;

/**
 * One browser tab: a named shell with the settings it was launched with. The shell's document loads are
 * passed on to the observers added here.
 */
public class PageTab {
    private final String mTabName;
    private final String mSettings;
    private final Shell mShell;
    private String mWebTitle = "";
    private final ArrayList<WebContentObserverWrap> mObservers = new ArrayList<WebContentObserverWrap>();

    private final WebContentsObserver mWebContentsObserver = new WebContentsObserver() {
        @Override
        public void documentLoadedInFrame(long frameId) {
            // An observer may remove itself (or another) while being told.
            for (WebContentObserverWrap observer : new ArrayList<WebContentObserverWrap>(mObservers)) {
                if (mObservers.contains(observer)) {
                    observer.documentLoadedInFrame(frameId);
                }
            }
        }
    };

    PageTab(String tab_name, String settings, Shell shell) {
        mTabName = tab_name;
        mSettings = settings;
        mShell = shell;
        getWebContents().addObserver(mWebContentsObserver);
    }

    public String getTabName() {
        return mTabName;
    }

    public String getUrl() {
        return getWebContents().getUrl();
    }

    /** The setting JSON the tab was launched with (may be null). */
    public String getSettings() {
        return mSettings;
    }

    public void setWebTitle(String title) {
        mWebTitle = title;
    }

    public String getWebTitle() {
        return mWebTitle;
    }

    public void addObserver(WebContentObserverWrap observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void removeObserver(WebContentObserverWrap observer) {
        mObservers.remove(observer);
    }

    Shell getShell() {
        return mShell;
    }

    private WebContents getWebContents() {
        return mShell.getContentViewCore().getWebContents();
    }
}
