/*
 * A pooled holder of two ParamSet tables, commands and initialVariables, drawn from and returned
 * to its own TrackedPool.
 */
package app.net.data;

import neat.cache.BoundMember;
import neat.system.TrackedPool;

/** A script: its commands in order (text or record arguments) and its first variables. */
public class ScriptData extends BoundMember {
	private static TrackedPool pool = new TrackedPool(ScriptData.class);

	public ParamSet commands = null;
	public ParamSet initialVariables = null;

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	/**
	 * Each table that is set is deleted and its field nulled before the base recycle runs, so an
	 * instance taken from the pool later starts with no tables.
	 */
	public void recycle() {
		if (commands != null) {
			commands.delete();
			commands = null;
		}
		if (initialVariables != null) {
			initialVariables.delete();
			initialVariables = null;
		}
		super.recycle();
	}
}
