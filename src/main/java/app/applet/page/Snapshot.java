/*
 * A pooled ElementSpec of two server paths and a size. Each createBinding call takes a fresh
 * SpriteEffect from its pool.
 */
package app.applet.page;

import app.applet.scene.ElementSpec;
import app.ui.SpriteEffect;
import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.pool.PooledString;
import neat.system.TrackedPool;

/** The record of the high-score lists (SpriteEffect): the server paths of a list and of a submission, and the table size. */
public class Snapshot extends ElementSpec {
	private static TrackedPool pool = new TrackedPool(Snapshot.class);
	public PooledString listPath = null, submitPath = null;
	public int size;

	public ResourceBinding createBinding() {
		return SpriteEffect.obtain();
	}

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	/**
	 * Only the two paths are deleted and nulled here; the base recycle runs after.
	 */
	public void recycle() {
		if (listPath != null)
			listPath.delete();
		if (submitPath != null)
			submitPath.delete();
		listPath = submitPath = null;
		super.recycle();
	}
}
