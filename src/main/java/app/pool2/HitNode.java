/*
 * A pooled SceneNode that adds an actor binding and a box of four ints. recycle deletes actorName
 * and then lets SceneNode delete its canvases and target. reuse is SceneNode's own, which resets
 * holdTicks.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

/** A SceneNode with a text actor, written in the given box by Transition.playEffect. */
public class HitNode extends SceneNode {
    private static TrackedPool pool = new TrackedPool(HitNode.class);

    public ShadowBinding actorName = null;
    public int x;
    public int y;
    public int width;
    public int height;

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    public void recycle() {
        if (actorName != null) {
            actorName.delete();
            actorName = null;
        }
        super.recycle();
    }
}
