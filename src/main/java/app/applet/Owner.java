/*
 * One callback that takes an OverlayData record to lay over the area.
 */
package app.applet;

import app.applet.page.OverlayData;

/** The binding that owns the play area; the engine hands it out through getOwner(). */
public interface Owner {
    void applyOverlay(OverlayData overlay);
}
