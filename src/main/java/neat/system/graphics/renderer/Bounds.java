/*
 * A mutable rectangle taken from a shared pool, where a negative width or height means unset.
 * clear puts it into that state and runs on both reuse and recycle, so a rectangle always leaves
 * and returns to the pool unset. union grows it to cover another rectangle, or simply takes the
 * other's values while it is unset.
 */
package neat.system.graphics.renderer;

import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * A pooled rectangle; a width below zero means not set.
 */
public class Bounds implements Poolable {

	private static TrackedPool pool = new TrackedPool(Bounds.class);

	public int x;
	public int y;
	public int width;
	public int height;

	public static Bounds obtain() {
		return (Bounds)pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		clear();
	}

	public void recycle() {
		clear();
	}

	/**
	 * Only a negative size marks unset, so a zero-width rectangle still counts as set.
	 */
	public boolean isValid() {
		return width >= 0 && height >= 0;
	}

	public void clear() {
		x = 0; y = 0; width = -1; height = -1;
	}

	public void set(int x, int y, int width, int height) {
		this.x = x; this.y = y; this.width = width; this.height = height;
	}

	public void copyFrom(Bounds b) {
		set(b.x, b.y, b.width, b.height);
	}

	/**
	 * An unset rectangle takes the argument outright; otherwise the far edges are the larger of
	 * both and the origin the smaller, e.g. (0,0,10,10) with (5,5,10,10) gives (0,0,15,15).
	 */
	public void union(int x, int y, int width, int height) {
		if (!isValid()) { set(x, y, width, height); return; }
		int x1 = Math.max(this.x + this.width, x + width);
		int y1 = Math.max(this.y + this.height, y + height);
		this.x = Math.min(this.x, x);
		this.y = Math.min(this.y, y);
		this.width = x1 - this.x;
		this.height = y1 - this.y;
	}

	public void union(Bounds b) {
		union(b.x, b.y, b.width, b.height);
	}

	public int getX() { return x; }

	public int getY() { return y; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }
}
