/*
 * A pooled pair of a key and a layer number: reuse sets layer to 0, and recycle deletes the owned
 * key and nulls it.
 */
package app.net.entry;

import neat.cache.BoundMember;
import neat.pool.PooledString;
import neat.system.TrackedPool;

/** A sprite of the scene: the image under key on a layer. */
public class SpriteEntry extends BoundMember {
	private static TrackedPool pool = new TrackedPool(SpriteEntry.class);

	public PooledString key = null;
	public int layer;

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	public void reuse() {
		super.reuse();
		layer = 0;
	}

	/**
	 * The key is nulled here rather than in reuse.
	 */
	public void recycle() {
		if (key != null) {
			key.delete();
			key = null;
		}
		super.recycle();
	}
}
