/*
 * Reached through Config.deliver; returning true stops the event at this binding.
 */
package app.core;

import neat.system.applet.PooledMouseDrag;
import neat.system.applet.PooledMouseMove;

/** A binding told of mouse drags and moves; true when it took the event. */
public interface MouseMotionListener {
    boolean onMouseDrag(PooledMouseDrag event);

    boolean onMouseMove(PooledMouseMove event);
}
