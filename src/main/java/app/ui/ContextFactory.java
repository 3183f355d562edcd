/*
 * Hands out a new FrameProfiler by obtaining a BubbleStats.
 */
package app.ui;

import app.applet.FrameProfiler;

/** Makes the session's profiler: the one that also keeps the help bubbles' statistics. */
class ContextFactory {
    static FrameProfiler create() {
        return BubbleStats.obtain();
    }
}
