package com.seldanix.h5runtime;

/**
 * Observer of one page tab's documents, added with PageTab.addObserver.
 */
public class WebContentObserverWrap {
    /** A document finished loading in the tab (after each load, back, forward or reload). */
    public void documentLoadedInFrame(long frameId) {
    }
}
