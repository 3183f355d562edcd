/*
 * A pooled record naming a music file and whether it loops. recycle returns the pooled file name
 * and resets the flag before the base record is recycled.
 */
package neat.system.graphics.renderer;

import neat.cache.BoundMember;
import neat.pool.PooledString;
import neat.system.TrackedPool;

/**
 * Record of a music file: its name and whether it loops.
 */
public class MusicRenderable extends BoundMember {

	private static TrackedPool pool = new TrackedPool(MusicRenderable.class);

	public PooledString fileName;
	public boolean looping;

	public static BoundMember newShadow() {
		return (BoundMember)pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	/**
	 * The name may never have been set, hence the null check; nulling it keeps a later recycle
	 * from returning it twice.
	 */
	public void recycle() {
		if (fileName != null) {
			fileName.delete();
			fileName = null;
		}
		looping = false;
		super.recycle();
	}
}
