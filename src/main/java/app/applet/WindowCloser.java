/*
 * Ends a native-window session: on close it sets the owner's stop flag under the owner's lock,
 * then blocks in awaitStop, which exits the process.
 */
package app.applet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window adapter that triggers application shutdown on close.
 */
class WindowCloser extends WindowAdapter {
    private final BaseApplet owner;

    WindowCloser(BaseApplet owner) {
        this.owner = owner;
    }

    public void windowClosing(WindowEvent windowEvent) {
        synchronized (BaseApplet.getLock(this.owner)) {
            BaseApplet.setStopRequested(this.owner, true);
        }
        BaseApplet.awaitStopOf(this.owner);
    }
}
