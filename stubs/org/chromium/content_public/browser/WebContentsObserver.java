// Stand-in for the Chromium engine's WebContentsObserver (org.chromium.content_public.browser): told about
// a page's documents. Only the callback the project uses.
package org.chromium.content_public.browser;

public abstract class WebContentsObserver {
    /** A document finished loading in the given frame (main frame only in this stand-in). */
    public void documentLoadedInFrame(long frameId) {
    }
}
