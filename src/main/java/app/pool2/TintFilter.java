/*
 * A pooled record with no fields, taken from and given back to its own TrackedPool through
 * newShadow and release.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.system.TrackedPool;

/** A ColorTint's filter record. */
public class TintFilter extends BoundMember {
    private static TrackedPool pool = new TrackedPool(TintFilter.class);

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }
}
