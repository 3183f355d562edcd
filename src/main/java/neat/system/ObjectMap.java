/*
 * Maps keys to ManagedObject instances for one session and is itself pooled through a TrackedPool.
 * obtain takes an instance, and the pool's acquire calls reuse, which builds a fresh map. delete
 * returns the instance, and the release that follows calls recycle, which purges the remaining
 * entries. Removing the last key deletes the map automatically.
 */
package neat.system;

import neat.pool.Cursor;
import neat.pool.PooledHashMap;

class ObjectMap implements Poolable {
  private static TrackedPool pool = new TrackedPool(ObjectMap.class);
  private PooledHashMap map;

  /**
   * Both checks throw before storing, so each key maps to exactly one object.
   */
  void put(final ManagedObject owner, final Object key) {
    if (this.map.containsValue(key)) {
      throw new IllegalArgumentException(transformText("") + owner + transformText("") + key + transformText(""));
    }
    if (this.map.containsKey(key)) {
      throw new IllegalArgumentException(transformText("") + key + transformText(""));
    }
    this.map.put(key, owner);
  }

  /**
   * Throws on an unknown key. An emptied map hands itself back to the pool, so callers must not
   * use it afterwards.
   */
  void remove(final Object key) {
    if (this.map.remove(key) == null) {
      throw new IllegalArgumentException(transformText("") + key + transformText(""));
    }
    if (this.map.isEmpty()) {
      this.delete();
    }
  }

  ManagedObject get(final Object key) {
    final ManagedObject obj = (ManagedObject)this.map.get(key);
    if (obj == null) {
      throw new IllegalArgumentException(transformText("") + key + transformText(""));
    }
    return obj;
  }

  /**
   * Activates the entries in the map's iteration order; the cursor is deleted once the loop ends.
   */
  void activateAll() {
    final Cursor it = this.map.entryIterator();
    while (it.hasNext()) {
      get(it.next()).activate();
    }
    it.delete();
  }

  // Deletes the entries in rounds, those with the highest priority first.
  void purge() {
    while (true) {
      // Each round first finds the highest priority still present, then deletes every entry at or
      // above it. For example, with priorities 2, 2 and 0, round one deletes both 2s; round two
      // finds a maximum of 0, deletes the rest and stops.
      int maxPriority = 0;
      Cursor it = this.map.entryIterator();
      while (it.hasNext()) {
        final ManagedObject obj = get(it.next());
        if (obj.getPriority() > maxPriority) {
          maxPriority = obj.getPriority();
        }
      }
      it.delete();
      it = this.map.entryIterator();
      while (it.hasNext()) {
        final ManagedObject obj2 = get(it.next());
        if (obj2.getPriority() >= maxPriority || maxPriority == 0) {
          obj2.delete();
          if (it.hasPrevious()) {
            it.remove();
          }
        }
      }
      it.delete();
      if (maxPriority == 0 || this.map.size() == 0) {
        break;
      }
    }
    // Clears whatever remains and releases the map's storage.
    this.map.clearAndDelete();
  }

  public static ObjectMap obtain() {
    return (ObjectMap)ObjectMap.pool.acquire();
  }

  public void delete() {
    ObjectMap.pool.release(this);
  }

  public void reuse() {
    this.map = PooledHashMap.createDefault();
  }

  public void recycle() {
    this.purge();
    this.map.clearEntries();
  }

  /**
   * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError.
   */
  static Class loadClass(final String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // XOR-decodes an encoded string constant with a five-character key.
  private static String transformText(final String text) {
    final char[] c = text.toCharArray();
    for (int i = 0; i < c.length; ++i) {
      c[i] ^= ((i % 5 == 0) ? '^' : ((i % 5 == 1) ? '}' : ((i % 5 == 2) ? '5' : ((i % 5 == 3) ? 'K' : '\u001d'))));
    }
    return new String(c);
  }
}
