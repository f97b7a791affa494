/*
 * Package-private callbacks passed to the native render and formatter init methods for progress
 * reporting.
 */
package com.quaveren.sxvideoengine;

/* package */ interface SXVideoRenderUpdater {

    void newFrameWillBeAvailable();

    void renderStart();

    void renderUpdate(float percent);

    void renderFinish(boolean success);

    void renderCancel();
}
