/*
 * A pooled ParameterSlot with no fields of its own. create and newShadow both draw from one class
 * pool, and release returns the instance to it.
 */
package app.applet.page;

import neat.cache.BoundMember;
import neat.cache.ParameterSlot;
import neat.system.TrackedPool;

/** The page's stored entries (CacheEntry), each kept under a name. */
public class EntryStore extends ParameterSlot {
	private static TrackedPool pool = new TrackedPool(EntryStore.class);

	public static EntryStore create() {
		return (EntryStore) pool.acquire();
	}

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}
}
