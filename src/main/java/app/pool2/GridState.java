/*
 * A pooled ParameterSlot table of FrameEntry records, drawn from and returned to its own
 * TrackedPool; defaultType stays null in this file.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.cache.ParameterSlot;
import neat.system.TrackedPool;

/** A level's weights: a FrameEntry under each piece key. */
public class GridState extends ParameterSlot {
    private static TrackedPool pool = new TrackedPool(GridState.class);

    public FrameEntry defaultType = null;

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }
}
