/*
 * A FrameLayout that registers itself in a ModuleHub and hands the runtime the three browser layer
 * FrameLayouts, which it finds in its parent view rather than in itself.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view of layout browser_main_view that the runtime reaches the browser layers through: its
 * siblings browser_video_layer, browser_mid_layer and browser_over_layer.
 */
public class BrowserMainViewDelegate extends FrameLayout {
    private ModuleHub mModuleHub;

    public BrowserMainViewDelegate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContext(ModuleHub hub) {
        mModuleHub = hub;
        mModuleHub.putModule(this);
    }

    public FrameLayout getVideoLayer() {
        return getLayer(com.seldanix.h5runtime.resource.R.id.browser_video_layer);
    }

    public FrameLayout getMidLayer() {
        return getLayer(com.seldanix.h5runtime.resource.R.id.browser_mid_layer);
    }

    public FrameLayout getOverLayer() {
        return getLayer(com.seldanix.h5runtime.resource.R.id.browser_over_layer);
    }

    private FrameLayout getLayer(int id) {
        // Looked up on each call: an id absent from the parent gives null, and a view with no
        // parent throws.
        return (FrameLayout) ((View) getParent()).findViewById(id);
    }
}
