// Stand-in for the Chromium engine's surface interface (org.chromium.base.QCastSurfaceInterface): holds the
// optional VR/OES rendering channel that a renderer wrapper registers. No channel = plain rendering.
package org.chromium.base;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.widget.FrameLayout;

public class QCastSurfaceInterface {

    public interface Channel {
        SurfaceTexture onGetBrowserSurfaceTexture();

        SurfaceTexture onGetVideoSurfaceTexture();

        FrameLayout onGetViewLayout();

        void setSurfaceTextureRect(SurfaceTexture texture, Rect rect);

        int transcodeKeyEvent(int origcode);

        void addRenderViewRecreateListener(Runnable callback);
    }

    private static Channel sChannel;

    public static synchronized void setChannel(Channel channel) {
        sChannel = channel;
    }

    public static synchronized Channel getChannel() {
        return sChannel;
    }

    /** Rendering goes through a VR channel when one has been registered. */
    public static synchronized boolean isVR() {
        return sChannel != null;
    }
}
