/*
 * Reached through Config.deliver; returning true stops the event at this binding.
 */
package app.core;

import neat.system.applet.PooledKeyEvent;
import neat.system.applet.PooledKeyRelease;

/** A binding told of key presses and releases; true when it took the event. */
public interface KeyInputListener {
    boolean onKeyPress(PooledKeyEvent event);

    boolean onKeyRelease(PooledKeyRelease event);
}
