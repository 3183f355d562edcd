/*
 * A pooled record of three ShadowBindings, a Bounds, a ShadowHandle and an origin point. recycle
 * deletes each owned reference that is set, in field order, and nulls it before the base recycle.
 */
package app.pool2;

import neat.cache.ShadowBinding;
import neat.pool.cache.ShadowHandle;
import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class MoveCommand extends BoundMember {
    private static TrackedPool pool = new TrackedPool(MoveCommand.class);

    public ShadowBinding baseLayer = null, bufferRef = null, widgetOrder = null;
    public Bounds bounds = null;
    public ShadowHandle highlightRefs = null;
    public int originX, originY;

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    /**
     * Each reference is checked for null because any of them may be unset when the record goes
     * back to the pool.
     */
    public void recycle() {
        if (baseLayer != null) {
            baseLayer.delete();
            baseLayer = null;
        }
        if (bufferRef != null) {
            bufferRef.delete();
            bufferRef = null;
        }
        if (widgetOrder != null) {
            widgetOrder.delete();
            widgetOrder = null;
        }
        if (bounds != null) {
            bounds.delete();
            bounds = null;
        }
        if (highlightRefs != null) {
            highlightRefs.delete();
            highlightRefs = null;
        }
        super.recycle();
    }
}
