/*
 * Refuses construction unless the static switch sOn is set, so tests decide whether the renderer
 * can exist. An instance records its create, root, resume and pause calls in the shared CALLS
 * list, which is a Vector synchronized per call.
 */
package com.seldanix.wrapper;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Vector;

/** Test double of the optional VR renderer (found by reflection); absent (it can't be made) unless sOn. */
public class LefantVRWrapper {
    public static boolean sOn;
    public static final List<String> CALLS = new Vector<>();
    public LefantVRWrapper() { if (!sOn) throw new IllegalStateException(); }
    public void onCreate(Activity a) { CALLS.add("create"); }
    public void setGLRenderMode(int mode) {}
    public void lockScreenOrientation() {}
    /**
     * Returns a plain FrameLayout, so callers get a real view that renders nothing special.
     */
    public FrameLayout createFrameLayoutOES(Context c) { return new FrameLayout(c); }
    public void setRootView(ViewGroup root, ViewGroup.LayoutParams lp) { CALLS.add("root"); }
    public void onResume() { CALLS.add("resume"); }
    public void onPause() { CALLS.add("pause"); }
}
