/*
 * A pooled record holding the handle of scene records that Config.start walks. The handle is owned
 * here and deleted on recycle.
 */
package app.applet.view;

import neat.cache.BoundMember;
import neat.pool.cache.ShadowHandle;
import neat.system.TrackedPool;

/** The scene GameScene's engine builds: its records, bound in order at start. */
public class SceneMember extends BoundMember {
    private static TrackedPool pool = new TrackedPool(SceneMember.class);

    public ShadowHandle nodes = null;

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    /**
     * The handle is deleted and nulled before the base recycle.
     */
    public void recycle() {
        if (nodes != null) {
            nodes.delete();
            nodes = null;
        }
        super.recycle();
    }
}
