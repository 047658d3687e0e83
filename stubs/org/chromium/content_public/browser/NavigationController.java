// Stand-in for the Chromium engine's NavigationController (org.chromium.content_public.browser): a shell's
// back/forward history of URLs. Each navigation asks its WebContents to load the entry; nothing is fetched.
package org.chromium.content_public.browser;

import java.util.ArrayList;

public class NavigationController {
    private final WebContents mWebContents;
    private final ArrayList<String> mEntries = new ArrayList<String>();
    private int mIndex = -1;

    NavigationController(WebContents web_contents) {
        mWebContents = web_contents;
    }

    /** A new entry after the current one; the forward entries are dropped. */
    public void loadUrl(String url) {
        while (mEntries.size() > mIndex + 1) {
            mEntries.remove(mEntries.size() - 1);
        }
        mEntries.add(url);
        mIndex++;
        mWebContents.load(url);
    }

    public boolean canGoBack() {
        return mIndex > 0;
    }

    public boolean canGoForward() {
        return mIndex < mEntries.size() - 1;
    }

    public void goBack() {
        if (canGoBack()) {
            mIndex--;
            mWebContents.load(mEntries.get(mIndex));
        }
    }

    public void goForward() {
        if (canGoForward()) {
            mIndex++;
            mWebContents.load(mEntries.get(mIndex));
        }
    }

    public void reload(boolean check_for_repost) {
        if (mIndex >= 0) {
            mWebContents.load(mEntries.get(mIndex));
        }
    }

    String getCurrentUrl() {
        return mIndex >= 0 ? mEntries.get(mIndex) : "";
    }
}
