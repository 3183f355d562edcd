/*
 * A pooled rectangle of four ints. obtain and newShadow draw from the same pool; obtain only saves
 * callers the cast to Bounds.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class Bounds extends BoundMember {
    private static TrackedPool pool = new TrackedPool(Bounds.class);

    public int left, top, width, height;

    public static Bounds obtain() {
        return (Bounds) pool.acquire();
    }

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }
}
