/*
 * A pooled record of three strings that it owns. obtain and newShadow both take an instance from
 * the one class pool, and release puts it back.
 */
package app.applet.page;

import neat.cache.BoundMember;
import neat.pool.PooledString;
import neat.system.TrackedPool;

/** A stored value under a pair of keys; a null key matches any. */
public class CacheEntry extends BoundMember {
	private static TrackedPool pool = new TrackedPool(CacheEntry.class);
	public PooledString keyA = null, keyB = null, value = null;

	public static CacheEntry obtain() {
		return (CacheEntry) pool.acquire();
	}

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	/**
	 * Each non-null string is deleted and every field nulled before the base recycle, so a pooled
	 * instance carries no old text.
	 */
	public void recycle() {
		PooledString[] texts = { keyA, keyB, value };
		for (int i = 0; i < texts.length; i++)
			if (texts[i] != null)
				texts[i].delete();
		keyA = keyB = value = null;
		super.recycle();
	}
}
