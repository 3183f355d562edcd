/*
 * Reached through Config.deliver; returning true means later bindings never see the event.
 */
package app.core;

import neat.system.applet.PooledMousePress;
import neat.system.applet.PooledMouseRelease;

/** A binding told of mouse presses and releases; true when it took the event. */
public interface MouseButtonListener {
    boolean onMousePress(PooledMousePress event);

    boolean onMouseRelease(PooledMouseRelease event);
}
