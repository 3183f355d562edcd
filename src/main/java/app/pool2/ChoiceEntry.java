/*
 * A pooled record of two owned PooledStrings and a ShadowBinding. recycle deletes each one that is
 * set and nulls it before the base recycle; with no number fields, the class has no reuse
 * override.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.PooledString;
import neat.system.TrackedPool;

/** A pair of panel values and the frame it leads to. */
public class ChoiceEntry extends BoundMember {
	private static TrackedPool pool = new TrackedPool(ChoiceEntry.class);
	public PooledString first = null, second = null;
	public ShadowBinding shadow = null;

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	public void recycle() {
		if (first != null) {
			first.delete();
			first = null;
		}
		if (second != null) {
			second.delete();
			second = null;
		}
		if (shadow != null) {
			shadow.delete();
			shadow = null;
		}
		super.recycle();
	}
}
