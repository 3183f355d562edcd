/*
 * A pooled SceneSurface that adds an engine binding. On recycle it deletes that binding, then lets
 * SceneSurface delete its own before the base recycle.
 */
package app.applet.scene;

import app.applet.view.SceneSurface;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

/** The root record of the root document: the scene and the engine that renders it. */
public class SceneNode extends SceneSurface {
    /**
     * Instances come from this pool through newShadow and return to it through release.
     */
    private static TrackedPool pool = new TrackedPool(SceneNode.class);

    public ShadowBinding engine = null;

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    public void recycle() {
        if (engine != null) {
            engine.delete();
            engine = null;
        }
        super.recycle();
    }
}
