// Stand-in for the Chromium engine's synthetic gesture receiver (org.chromium.content.browser): takes the
// on-screen mouse's moves and scrolls for a page. Nothing is rendered; it keeps the page's scroll offset
// and the last mouse position, where a test can read them.
package org.chromium.content.browser;

public class QCastCustomGuestureReceiver {
    private boolean mScrolling = false;
    private int mScrollOffsetX = 0;
    private int mScrollOffsetY = 0;
    private int mMouseX = 0;

    public void beginScroll() {
        mScrolling = true;
    }

    /** Scrolls by (dx, dy) inside a begun scroll gesture anchored at (x, y). */
    public void scrollBy(long time_ms, float x, float y, int dx, int dy) {
        if (mScrolling) {
            mScrollOffsetX += dx;
            mScrollOffsetY += dy;
        }
    }

    /** The mouse is at (x, y), y relative to the page top. */
    public void moveMouse(long time_ms, int x, int y, int dx, int dy) {
        mMouseX = x;
    }

    public void endScroll(long time_ms) {
        mScrolling = false;
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    public int getScrollOffsetX() {
        return mScrollOffsetX;
    }

    public int getScrollOffsetY() {
        return mScrollOffsetY;
    }

    public int getMouseX() {
        return mMouseX;
    }
}
