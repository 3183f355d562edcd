/*
 * A pooled ShadowBinding that adds a flag, two parameter strings and an overlay binding, all owned
 * by the record.
 */
package app.applet.page;

import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.PooledString;
import neat.system.TrackedPool;

/** A page request: the record it binds (a RequestHandle), whether pending removals go first, the entries whose members follow it, an overlay. */
public class RequestInfo extends ShadowBinding {
	private static TrackedPool pool = new TrackedPool(RequestInfo.class);
	public boolean flagged;
	public PooledString paramsA = null, paramsB = null;
	public ShadowBinding overlayRef = null;

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	/**
	 * Deletes the strings and overlay binding, then resets flagged to false so a reused request
	 * starts unflagged.
	 */
	public void recycle() {
		if (paramsA != null)
			paramsA.delete();
		if (paramsB != null)
			paramsB.delete();
		if (overlayRef != null)
			overlayRef.delete();
		paramsA = paramsB = null;
		overlayRef = null;
		flagged = false;
		super.recycle();
	}
}
