// Stand-in for the Chromium engine's content shell manager (org.chromium.content_shell.ShellManager): the view
// holding the shells (tabs). One shell is active and shown; the content view proxy follows it. When the last
// shell is gone the accident listeners hear "no active shell". Downloads go to the shell downloader.
package org.chromium.content_shell;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.chromium.content.browser.QCastContentViewProxy;

public class ShellManager extends FrameLayout {
    private static final String TAG = "ShellManager";

    public static final String TAB_HOME = "home";

    public interface AccidentListener {
        void onNoActiveShell();
    }

    public interface ShellDownloader {
        void downloadFile(String downloadUrl, String origin_download_url, String fileName, String mimetype,
                long ContentLength);
    }

    private final ArrayList<Shell> mShells = new ArrayList<Shell>();
    private final ArrayList<AccidentListener> mAccidentListeners = new ArrayList<AccidentListener>();
    private final QCastContentViewProxy mContentViewProxy = new QCastContentViewProxy(this);
    private ShellDownloader mShellDownloader;
    private Shell mActiveShell;

    public ShellManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A new shell, shown and made active, loading the URL. */
    public Shell launchShell(String url) {
        Shell shell = new Shell(this, getContext());
        mShells.add(shell);
        addView(shell.getView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showShell(shell);
        shell.loadUrl(url);
        return shell;
    }

    public void showShell(Shell shell) {
        if (!mShells.contains(shell)) {
            return;
        }
        mActiveShell = shell;
        for (Shell s : mShells) {
            s.getView().setVisibility(s == shell ? View.VISIBLE : View.GONE);
        }
        shell.getView().requestFocus();
        mContentViewProxy.setContentViewCore(shell.getContentViewCore());
    }

    public Shell getActiveShell() {
        return mActiveShell;
    }

    public void closeShell(Shell shell) {
        if (!mShells.remove(shell)) {
            return;
        }
        removeView(shell.getView());
        shell.destroy();
        if (mActiveShell == shell) {
            mActiveShell = null;
            if (mShells.isEmpty()) {
                mContentViewProxy.setContentViewCore(null);
            } else {
                showShell(mShells.get(mShells.size() - 1));
            }
        }
        if (mShells.isEmpty()) {
            Log.w(TAG, "closeShell(): no active shell");
            for (AccidentListener listener : new ArrayList<AccidentListener>(mAccidentListeners)) {
                listener.onNoActiveShell();
            }
        }
    }

    public void addAccidentListener(AccidentListener listener) {
        mAccidentListeners.add(listener);
    }

    public void setShellDownloader(ShellDownloader downloader) {
        mShellDownloader = downloader;
    }

    public QCastContentViewProxy getContentViewProxy() {
        return mContentViewProxy;
    }

    void requestDownload(String url, String origin_url, String file_name, String mime_type, long content_length) {
        if (mShellDownloader == null) {
            Log.w(TAG, "requestDownload(): no downloader, dropped " + url);
            return;
        }
        mShellDownloader.downloadFile(url, origin_url, file_name, mime_type, content_length);
    }
}
