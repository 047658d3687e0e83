// Stand-in for the Chromium engine's WebContents (org.chromium.content_public.browser): one page. Nothing is
// fetched or rendered: a load of a URL with a scheme the engine knows reports "document loaded" to the
// observers, posted to the main looper; other URLs never load. Scripts asked to run are kept, in order.
package org.chromium.content_public.browser;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebContents {
    private static final String TAG = "WebContents";
    private static final List<String> LOADABLE_SCHEMES =
            Arrays.asList("http", "https", "file", "about", "data", "content");
    private static final long MAIN_FRAME_ID = 1;

    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final NavigationController mNavigationController = new NavigationController(this);
    private final ArrayList<WebContentsObserver> mObservers = new ArrayList<WebContentsObserver>();
    private final ArrayList<String> mEvaluatedScripts = new ArrayList<String>();
    private int mLoadAttempts = 0;
    private boolean mDestroyed = false;

    public NavigationController getNavigationController() {
        return mNavigationController;
    }

    public String getUrl() {
        return mNavigationController.getCurrentUrl();
    }

    public void addObserver(WebContentsObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void removeObserver(WebContentsObserver observer) {
        mObservers.remove(observer);
    }

    public void evaluateJavaScript(String script) {
        mEvaluatedScripts.add(script);
    }

    /** The scripts this page was asked to evaluate, oldest first. */
    public List<String> getEvaluatedScripts() {
        return new ArrayList<String>(mEvaluatedScripts);
    }

    /** How many loads (first load, back, forward, reload) this page was asked to make. */
    public int getLoadAttempts() {
        return mLoadAttempts;
    }

    public void destroy() {
        mDestroyed = true;
        mObservers.clear();
    }

    void load(String url) {
        final int attempt = ++mLoadAttempts;
        int colon = url == null ? -1 : url.indexOf(':');
        String scheme = colon > 0 ? url.substring(0, colon).toLowerCase() : "";
        if (!LOADABLE_SCHEMES.contains(scheme)) {
            Log.w(TAG, "load(): cannot load " + url);
            return;
        }
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A newer load supersedes this one.
                if (mDestroyed || attempt != mLoadAttempts) {
                    return;
                }
                for (WebContentsObserver observer : new ArrayList<WebContentsObserver>(mObservers)) {
                    if (mObservers.contains(observer)) {
                        observer.documentLoadedInFrame(MAIN_FRAME_ID);
                    }
                }
            }
        });
    }
}
