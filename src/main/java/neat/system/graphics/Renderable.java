/*
 * Pooled record of the display the renderer sets up: each instance comes from newShadow and goes
 * back to the same pool through release.
 */
package neat.system.graphics;

import neat.cache.BoundMember;
import neat.system.TrackedPool;

/**
 * Record of the engine: the display the renderer sets up.
 */
public class Renderable extends DxModeList {

	private static TrackedPool pool = new TrackedPool(Renderable.class);

	public static BoundMember newShadow() {
		return (BoundMember)pool.acquire();
	}

	public void release() {
		pool.release(this);
	}
}
