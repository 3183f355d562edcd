/*
 * A pooled ParameterSlot table for a NumberDisplay. newShadow and release go through this class's
 * own TrackedPool, and defaultType stays null in this file.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.cache.ParameterSlot;
import neat.system.TrackedPool;

/** A NumberDisplay's digit offsets, each under the number of the background frame it applies to. */
public class BrushState extends ParameterSlot {
    private static TrackedPool pool = new TrackedPool(BrushState.class);

    // its type makes each child a DigitOffset
    public DigitOffset defaultType = null;

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }
}
