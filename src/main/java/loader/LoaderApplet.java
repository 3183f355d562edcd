/*
 * Applet base for the program. It records whether a host called init(), reports from that and the
 * security manager whether System.exit is allowed, and exposes either exiting or hiding as the way
 * to stop.
 */
package loader;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Graphics;

/**
 * The applet the program runs in, in a host or under the native launcher. It
 * tells whether the program may end the VM, and ends it hard (exit) or soft
 * (the applet only leaves the screen).
 */
public abstract class LoaderApplet extends Applet {

    private static boolean hosted;

    /** Called by an applet host (a browser), never by the native launcher: the applet runs in the host's page. */
    public void init() {
        // Static, so once a host has inited any instance, every later checkMode() call returns
        // false.
        hosted = true;
    }

    /** False in an applet host, as in a browser's sandbox; true for the native launcher. */
    public static boolean checkMode() {
        if (hosted) {
            return false;
        }
        try {
            SecurityManager security = System.getSecurityManager();
            if (security != null) {
                // checkExit throws SecurityException when the installed manager forbids exiting;
                // with no manager, exiting is allowed.
                security.checkExit(0);
            }
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    public Component getHandle() {
        return this;
    }

    public boolean isPaintDelegated() {
        // True once the applet holds child components.
        return getComponentCount() > 0;
    }

    public void superPaint(Graphics g) {
        // Runs Applet's own paint, bypassing any override in a subclass.
        super.paint(g);
    }

    public void superPaintAll(Graphics g) {
        super.paintAll(g);
    }

    public void shutdownHard() {
        // Ends the VM with status 1.
        System.exit(1);
    }

    public void shutdownSoft() {
        setVisible(false);
    }
}
