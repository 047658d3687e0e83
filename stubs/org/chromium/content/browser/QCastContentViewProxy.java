// Stand-in for the Chromium engine's content view proxy (org.chromium.content.browser.QCastContentViewProxy):
// one object that always speaks to the ContentViewCore of the active shell. It keeps the Java objects handed
// to page JavaScript by name, forwards scripts and navigation to the active page, and tells its listeners
// when the active core changes. Nothing is fetched or rendered.
package org.chromium.content.browser;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class QCastContentViewProxy {
    private static final String TAG = "QCastContentViewProxy";

    public interface CoreChangedListener {
        void onCoreChanged(ContentViewCore old_core, ContentViewCore new_core);
    }

    private final View mContainer;
    private ContentViewCore mContentViewCore;
    private FrameLayout mVideoLayer;
    private final LinkedHashMap<String, Object> mJavascriptInterfaces = new LinkedHashMap<String, Object>();
    private final ArrayList<CoreChangedListener> mCoreChangedListeners = new ArrayList<CoreChangedListener>();

    /** container: the view the shells are shown in. */
    public QCastContentViewProxy(View container) {
        mContainer = container;
    }

    /** The object's public methods become callable from every page as window.<name>. */
    public void addJavascriptInterfaceNoAnnotation(Object obj, String name) {
        mJavascriptInterfaces.put(name, obj);
    }

    public Map<String, Object> getJavascriptInterfaces() {
        return Collections.unmodifiableMap(mJavascriptInterfaces);
    }

    public void addCoreChangedListener(CoreChangedListener listener) {
        mCoreChangedListeners.add(listener);
    }

    /** Called by the shell manager when another shell becomes active (null: none). */
    public void setContentViewCore(ContentViewCore core) {
        if (core == mContentViewCore) {
            return;
        }
        ContentViewCore old_core = mContentViewCore;
        mContentViewCore = core;
        for (CoreChangedListener listener : new ArrayList<CoreChangedListener>(mCoreChangedListeners)) {
            listener.onCoreChanged(old_core, core);
        }
    }

    public ContentViewCore getContentViewCore() {
        return mContentViewCore;
    }

    public void evaluateJavaScript(String script) {
        if (mContentViewCore == null) {
            Log.w(TAG, "evaluateJavaScript(): no active page, dropped: " + script);
            return;
        }
        mContentViewCore.getWebContents().evaluateJavaScript(script);
    }

    public boolean canGoBack() {
        return mContentViewCore != null
                && mContentViewCore.getWebContents().getNavigationController().canGoBack();
    }

    public boolean canGoForward() {
        return mContentViewCore != null
                && mContentViewCore.getWebContents().getNavigationController().canGoForward();
    }

    public void goBack() {
        if (mContentViewCore != null) {
            mContentViewCore.getWebContents().getNavigationController().goBack();
        }
    }

    public void goForward() {
        if (mContentViewCore != null) {
            mContentViewCore.getWebContents().getNavigationController().goForward();
        }
    }

    /** The layer that video surfaces are put in. */
    public void coreSetVideoLayoutLayer(FrameLayout layer) {
        mVideoLayer = layer;
    }

    /** Where the page is on the screen, in pixels. */
    public Rect coreGetWebPageBounds() {
        int[] location = new int[2];
        mContainer.getLocationOnScreen(location);
        return new Rect(location[0], location[1],
                location[0] + mContainer.getWidth(), location[1] + mContainer.getHeight());
    }
}
