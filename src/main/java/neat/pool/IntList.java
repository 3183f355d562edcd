/*
 * Growable int list whose backing arrays are taken from and given back to its TrackedPool; count
 * marks the used prefix of items.
 */
package neat.pool;

import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * A pooled, growable list of ints.
 */
public class IntList implements Poolable {
	private static TrackedPool pool = new TrackedPool(IntList.class);
	public static final int DEFAULT_CAPACITY = 5;
	private int[] items = pool.newIntArray(DEFAULT_CAPACITY);
	private int count = 0;

	static public IntList obtain () {
		return (IntList)pool.acquire();
	}

	static public IntList obtainWith (int capacity) {
		IntList out = obtain();
		out.ensureCapacity(capacity);
		return out;
	}

	public void add (int value) {
		ensureCapacity(count + 1);
		items[count++] = value;
	}

	/**
	 * Indexes at or above count are refused even when the array is larger; a negative index fails
	 * in the array access itself.
	 */
	public int get (int index) {
		if (index >= count) throw new ArrayIndexOutOfBoundsException(index);
		return items[index];
	}

	public void set (int index, int value) {
		if (index >= count) throw new ArrayIndexOutOfBoundsException(index);
		items[index] = value;
	}

	/** Removes and returns the last value. */
	public int pop () {
		return items[--count];
	}

	/** Appends the given number of slots, set to 0. */
	public void growBy (int amount) {
		ensureCapacity(count + amount);
		for (int i = 0; i < amount; i++) items[count++] = 0;
	}

	public void clear () {
		count = 0;
	}

	/**
	 * Grows to the requested size plus DEFAULT_CAPACITY spare: a full list of 5 adding one asks
	 * for 6 and gets an array of 11. The used prefix is copied before the old array goes back to
	 * the pool.
	 */
	private void ensureCapacity (int capacity) {
		if (capacity <= items.length) return;
		int[] newItems = pool.newIntArray(capacity + DEFAULT_CAPACITY);
		System.arraycopy(items, 0, newItems, 0, count);
		pool.recycleIntArray(items);
		items = newItems;
	}

	public void delete () {
		pool.release(this);
	}

	public void reuse () {
	}

	/**
	 * Keeps the current array, so a reused list starts empty but keeps its earlier capacity.
	 */
	public void recycle () {
		clear();
	}
}
