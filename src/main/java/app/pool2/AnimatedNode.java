/*
 * A pooled SceneNode that adds a canvasName binding and an offset. Both methods chain to
 * SceneNode: reuse also clears holdTicks there, and recycle deletes canvasName first and then the
 * base canvases and target.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

/** A SceneNode with one more canvas, shown from the given frame. */
public class AnimatedNode extends SceneNode {
    private static TrackedPool pool = new TrackedPool(AnimatedNode.class);

    public ShadowBinding canvasName = null;
    public int offset;

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
        offset = 0;
    }

    public void recycle() {
        if (canvasName != null) {
            canvasName.delete();
            canvasName = null;
        }
        super.recycle();
    }
}
