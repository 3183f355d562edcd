/*
 * Node of a singly linked bucket chain, filled in one step by obtain and read directly by
 * PooledHashMap within this package.
 */
package neat.pool;

import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * One key/value pair in a {@link PooledHashMap} bucket chain.
 */
public class MapEntry implements Poolable {
	private static TrackedPool pool = new TrackedPool(MapEntry.class);
	int hash;
	Object key;
	Object value;
	MapEntry next;

	static MapEntry obtain (int hash, Object key, Object value, MapEntry next) {
		MapEntry out = (MapEntry)pool.acquire();
		out.hash = hash;
		out.key = key;
		out.value = value;
		out.next = next;
		return out;
	}

	public void delete () {
		pool.release(this);
	}

	public void reuse () {
	}

	/**
	 * References are dropped so a pooled entry keeps no key or value alive; hash is overwritten by
	 * the next obtain.
	 */
	public void recycle () {
		key = null;
		value = null;
		next = null;
	}
}
