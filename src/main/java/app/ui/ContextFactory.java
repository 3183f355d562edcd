package app.ui;

import app.applet.FrameProfiler;

/** Makes the session's profiler. */
class ContextFactory {
    static FrameProfiler create() {
        return FrameProfiler.obtain();
    }
}
