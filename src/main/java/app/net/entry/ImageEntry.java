/*
 * A pooled image entry that owns one PooledString key. reuse puts the number fields back to fixed
 * defaults, and recycle deletes the key.
 */
package app.net.entry;

import neat.cache.BoundMember;
import neat.pool.PooledString;
import neat.system.TrackedPool;

/** An image of the scene: a region of the image under key, placed, tinted, scaled and faded. */
public class ImageEntry extends BoundMember {
	private static TrackedPool pool = new TrackedPool(ImageEntry.class);

	public PooledString key = null;
	public int index;
	public int left;
	public int top;
	public int width;
	public int height;
	public int tint;
	public int x2;
	public int y2;
	public int w2;
	public int h2;
	public float scaleX;
	public float scaleY;
	public int alpha;

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	public void reuse() {
		super.reuse();
		index = 0;
		left = top = 0;
		width = height = -1;
		tint = -1;
		// x2 is set to -1000, while y2 starts at 0. w2, h2, width, height, tint and both scales
		// start at -1, and alpha starts at 255.
		x2 = -1000;
		y2 = 0;
		w2 = h2 = -1;
		scaleX = scaleY = -1;
		alpha = 255;
	}

	public void recycle() {
		if (key != null) {
			key.delete();
			key = null;
		}
		super.recycle();
	}
}
