/*
 * A pooled sprite definition: three owned ParamSet tables plus numbers for placement, scale, spare
 * size and frames. reuse restores the number defaults and recycle deletes the tables, so the two
 * methods reset separate halves of the record.
 */
package app.net.data;

import neat.cache.BoundMember;
import neat.system.TrackedPool;

/** An actor's definition: its textures, frames (ShadowBounds records), tags and placement. */
public class SpriteDef extends BoundMember {
	private static TrackedPool pool = new TrackedPool(SpriteDef.class);

	public ParamSet textureNames = null;
	public ParamSet frameMap = null;
	public ParamSet tagList = null;
	public float x;
	public float y;
	public int layer;
	public int depth;
	public float scaleX;
	public float scaleY;
	public boolean preload;
	public int spareWidth;
	public int spareHeight;
	public int spareCount;
	public int frameX;
	public int frameY;
	public int frameWidth;
	public int frameHeight;
	public int frameDelay;
	public int frameIndex;

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	public void reuse() {
		super.reuse();
		x = y = 0;
		layer = 0;
		// depth starts at -1 and both scales start at 1, not 0. Every other number starts at 0,
		// and preload starts false.
		depth = -1;
		scaleX = scaleY = 1;
		preload = false;
		spareWidth = spareHeight = spareCount = 0;
		frameX = frameY = frameWidth = frameHeight = 0;
		frameDelay = 0;
		frameIndex = 0;
	}

	/**
	 * Only the tables need deleting here, because reuse puts the numbers back.
	 */
	public void recycle() {
		if (textureNames != null) {
			textureNames.delete();
			textureNames = null;
		}
		if (frameMap != null) {
			frameMap.delete();
			frameMap = null;
		}
		if (tagList != null) {
			tagList.delete();
			tagList = null;
		}
		super.recycle();
	}
}
