// Stand-in for the Chromium engine's ContentViewCore (org.chromium.content.browser): one shell's page, its
// container view (where the page would be drawn, focused and touched) and its gesture receiver. Nothing is rendered.
package org.chromium.content.browser;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.chromium.content_public.browser.WebContents;

public class ContentViewCore {
    private final WebContents mWebContents = new WebContents();
    private final QCastCustomGuestureReceiver mGuestureReceiver = new QCastCustomGuestureReceiver();
    private final FrameLayout mContainerView;

    public ContentViewCore(Context context) {
        mContainerView = new FrameLayout(context);
        // As the engine's view, the page takes the key focus when its shell is shown.
        mContainerView.setFocusable(true);
        mContainerView.setFocusableInTouchMode(true);
    }

    public WebContents getWebContents() {
        return mWebContents;
    }

    public QCastCustomGuestureReceiver getCustomGuestureReceiver() {
        return mGuestureReceiver;
    }

    public ViewGroup getContainerView() {
        return mContainerView;
    }
}
