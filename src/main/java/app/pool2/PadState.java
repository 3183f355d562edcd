/*
 * A pooled record with no fields of its own: newShadow takes an instance from this class's pool
 * and release returns it.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.system.TrackedPool;

/** A record PageShadow holds and deletes; nothing reads its fields. */
public class PadState extends BoundMember {
	private static TrackedPool pool = new TrackedPool(PadState.class);

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}
}
