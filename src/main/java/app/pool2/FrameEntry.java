/*
 * A pooled holder of one int, permille; GridState keeps one under each piece key.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class FrameEntry extends BoundMember {
    private static TrackedPool pool = new TrackedPool(FrameEntry.class);

    public int permille;

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }
}
