/*
 * A pooled scene record: instances come from one static TrackedPool through newShadow and go back
 * through release. reuse resets the hold count, and recycle deletes the two canvases and the
 * target before passing on to BoundMember.recycle.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.PooledString;
import neat.system.TrackedPool;

/** What a Transition shows: its canvases, how long it holds (negative: until finished) and the board layer it leads to. */
public class SceneNode extends BoundMember {
    private static TrackedPool pool = new TrackedPool(SceneNode.class);

    public ShadowBinding primaryCanvas = null;
    public ShadowBinding secondaryCanvas = null;
    public int holdTicks;
    public PooledString target = null;

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
        holdTicks = 0;
    }

    public void recycle() {
        // Each reference is deleted and then nulled, so a later recycle skips it instead of
        // deleting it a second time.
        if (primaryCanvas != null) {
            primaryCanvas.delete();
            primaryCanvas = null;
        }
        if (secondaryCanvas != null) {
            secondaryCanvas.delete();
            secondaryCanvas = null;
        }
        if (target != null) {
            target.delete();
            target = null;
        }
        super.recycle();
    }
}
