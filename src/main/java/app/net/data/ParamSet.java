/*
 * A pooled ParameterSlot: newShadow takes an instance from this class's own TrackedPool, and
 * release gives it back to that pool.
 */
package app.net.data;

import neat.cache.BoundMember;
import neat.cache.ParameterSlot;
import neat.system.TrackedPool;

/** A record of freely named texts and records, in table order. */
public class ParamSet extends ParameterSlot {
	private static TrackedPool pool = new TrackedPool(ParamSet.class);

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}
}
