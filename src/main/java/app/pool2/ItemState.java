/*
 * A pooled choice state made of three flags and an owned label. reuse clears the flags and recycle
 * deletes the label. Board copies labels by duplicating them, so each ItemState owns its own
 * label.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.pool.PooledString;
import neat.system.TrackedPool;

/** The saved state of one choice: hidden, enabled, selected and its label. */
public class ItemState extends BoundMember {
	private static TrackedPool pool = new TrackedPool(ItemState.class);
	public boolean hidden, enabled, selected;
	public PooledString label = null;

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	public void reuse() {
		super.reuse();
		hidden = false;
		enabled = false;
		selected = false;
	}

	public void recycle() {
		if (label != null) {
			label.delete();
			label = null;
		}
		super.recycle();
	}
}
