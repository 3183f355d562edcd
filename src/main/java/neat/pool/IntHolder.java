/*
 * Pooled mutable int box: of() takes an instance and sets its value, delete() returns it to the
 * pool, and recycle() resets the value to 0.
 */
package neat.pool;

import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * A pooled, changeable int, kept where an Object is needed.
 */
public class IntHolder implements Poolable {
	private static TrackedPool pool = new TrackedPool(IntHolder.class);
	private int value;

	static public IntHolder of (int value) {
		IntHolder out = (IntHolder)pool.acquire();
		out.value = value;
		return out;
	}

	public int getValue () { return value; }
	public void setValue (int value) { this.value = value; }

	public void delete () {
		pool.release(this);
	}

	public void reuse () {
	}

	public void recycle () {
		value = 0;
	}
}
