// Stand-in for the Chromium engine's content shell (org.chromium.content_shell.Shell): one browser tab with
// its page (ContentViewCore). It records the URLs it is given and their history; nothing is fetched or
// rendered. A page's download request goes to the shell manager's downloader.
package org.chromium.content_shell;

import android.content.Context;
import android.view.View;

import org.chromium.content.browser.ContentViewCore;

public class Shell {
    private final ShellManager mShellManager;
    private final ContentViewCore mContentViewCore;
    private boolean mDestroyed = false;

    Shell(ShellManager shell_manager, Context context) {
        mShellManager = shell_manager;
        mContentViewCore = new ContentViewCore(context);
    }

    public void loadUrl(String url) {
        mContentViewCore.getWebContents().getNavigationController().loadUrl(url);
    }

    public ContentViewCore getContentViewCore() {
        return mContentViewCore;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    /** The page asks to download a resource instead of showing it. */
    public void startDownload(String url, String origin_url, String file_name, String mime_type,
            long content_length) {
        mShellManager.requestDownload(url, origin_url, file_name, mime_type, content_length);
    }

    View getView() {
        return mContentViewCore.getContainerView();
    }

    void destroy() {
        mDestroyed = true;
        mContentViewCore.getWebContents().destroy();
    }
}
