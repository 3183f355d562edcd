/*
 * A pooled OverlayData with an owned target string. recycle deletes the target before
 * OverlayData's own recycle runs. Board.applyOverlay accepts overlays of this kind.
 */
package app.pool2;

import neat.pool.PooledString;
import app.applet.page.OverlayData;
import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class StepOrder extends OverlayData {
    private static TrackedPool pool = new TrackedPool(StepOrder.class);

    public PooledString target = null;

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    public void recycle() {
        if (target != null) {
            target.delete();
            target = null;
        }
        super.recycle();
    }
}
