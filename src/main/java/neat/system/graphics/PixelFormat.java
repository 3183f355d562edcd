/*
 * Pooled shadow record of per-channel bit counts, obtained through newShadow and returned with
 * release.
 */
package neat.system.graphics;

import neat.cache.BoundMember;
import neat.system.TrackedPool;

/**
 * Record of a pixel format a display mode may have; -1 means any.
 */
public class PixelFormat extends BoundMember {

	private static TrackedPool pool = new TrackedPool(PixelFormat.class);

	public int bitCount;
	public int rBitCount;
	public int gBitCount;
	public int bBitCount;
	public int aBitCount;

	public static BoundMember newShadow() {
		return (BoundMember)pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	/**
	 * All counts are reset to -1 on each reuse, after the parent's own reset.
	 */
	public void reuse() {
		super.reuse();
		bitCount = rBitCount = gBitCount = bBitCount = aBitCount = -1;
	}
}
