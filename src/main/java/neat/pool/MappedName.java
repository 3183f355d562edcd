/*
 * Holds a key, a mapped value and two maps from member names to their mapped names, with the
 * primary map searched first. Every string stored is a duplicate owned by this entry, so the
 * caller keeps what it passes in. The maps exist only while the entry is out of the pool: reuse()
 * creates them, and recycle() deletes them along with their contents.
 */
package neat.pool;

import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * One entry of a name map: a key, the name it maps to, and the names of its
 * members (pairs, then other pairs). Keeps copies of what it is given.
 */
public class MappedName implements Poolable {
	private static TrackedPool pool = new TrackedPool(MappedName.class);
	private PooledString key = null;
	private PooledString value = null;
	private PooledHashMap pairs = null;	// key: PooledString, value: PooledString
	private PooledHashMap otherPairs = null;

	/**
	 * The previous key is deleted before its copy replaces it, so repeated calls leave no pooled
	 * strings behind.
	 */
	public void setKey (PooledString text) {
		if (null != key) key.delete();
		key = text.duplicate();
	}

	public void setValue (PooledString text) {
		if (null != value) value.delete();
		value = text.duplicate();
	}

	public PooledString getValue () { return value; }

	public void addPair (PooledString left, PooledString right) {
		put(pairs, left, right);
	}

	public void addPairOther (PooledString left, PooledString right) {
		put(otherPairs, left, right);
	}

	/**
	 * For a name already present, the stored key is kept and only the value is replaced with a
	 * copy. The old value is deleted after the put, so the map never holds a deleted string. A new
	 * name stores copies of both strings.
	 */
	private void put (PooledHashMap map, PooledString left, PooledString right) {
		PooledString old = (PooledString) map.get(left);
		if (null != old) {
			map.put(left, right.duplicate());
			old.delete();
		} else {
			map.put(left.duplicate(), right.duplicate());
		}
	}

	/**
	 * @return The name the given member name maps to, or null.
	 */
	public PooledString lookup (PooledString name) {
		// The string returned still belongs to the map, so the caller must not delete it.
		PooledString out = (PooledString) pairs.get(name);
		return (null != out) ? out : (PooledString) otherPairs.get(name);
	}

	static public MappedName obtain () {
		return (MappedName)pool.acquire();
	}

	public void delete () {
		pool.release(this);
	}

	public void reuse () {
		pairs = PooledHashMap.createDefault();
		otherPairs = PooledHashMap.createDefault();
	}

	public void recycle () {
		if (null != key) key.delete();
		if (null != value) value.delete();
		key = null;
		value = null;
		pairs.clearAndDelete();
		pairs.delete();
		pairs = null;
		otherPairs.clearAndDelete();
		otherPairs.delete();
		otherPairs = null;
	}
}
