package neat.system;

import java.io.PrintStream;

import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.pool.TextBuilder;

public class TrackedPool extends ObjectPool {
  private static Object lock = new Object();
  private static PooledArrayList allPools;
  private static PooledArrayList byUse;
  public static int liveObjects;
  private static TrackedPool pendingOwner;
  public static final int DEFAULT_CAPACITY = 10;
  private int poolId;
  private String className;
  private Object[] sharedObjects;
  private String[] labels;
  private PoolOutputStream sink;
  private PrintStream printer;
  private int inUse;
  private Object[] objects;
  private int freeCount;
  private int growth;

  public Object acquire() {
    Object obj;
    synchronized (this) {
      if (this.freeCount == 0) {
        obj = super.acquire();
      }
      else {
        obj = this.objects[--this.freeCount];
        this.objects[this.freeCount] = null;
      }
      ++this.inUse;
    }
    if (obj instanceof Poolable) {
      ((Poolable)obj).reuse();
    }
    return obj;
  }

  public void release(final Object obj) {
    if (obj instanceof Poolable) {
      ((Poolable)obj).recycle();
    }
    synchronized (this) {
      --this.inUse;
      if (this.inUse < 0) {
        throw new RuntimeException(transformText("") + obj);
      }
      if (this.freeCount >= this.objects.length) {
        final Object[] newObjects = new Object[this.objects.length + this.growth];
        System.arraycopy(this.objects, 0, newObjects, 0, this.freeCount);
        this.objects = newObjects;
      }
      this.objects[this.freeCount++] = obj;
    }
  }

  public String getClassName() {
    return this.className;
  }

  public int getInUse() {
    return this.inUse;
  }

  public Object getObjectAt(final int index) {
    return null;
  }

  public String getNameAt(final int index) {
    return null;
  }

  // Registers the pool and returns its index; the pool for the looked-up class
  // is held back until the registry lists exist.
  private int assignPoolId(final TrackedPool pool, final Class ownerClass) {
    synchronized (TrackedPool.lock) {
      if (TrackedPool.allPools == null) {
        if (ownerClass == PooledArrayList.class) {
          TrackedPool.pendingOwner = pool;
          return -1;
        }
        TrackedPool.allPools = PooledArrayList.create();
        TrackedPool.byUse = PooledArrayList.create();
        if (TrackedPool.pendingOwner != null) {
          assignPoolId(TrackedPool.pendingOwner, PooledArrayList.class);
          TrackedPool.pendingOwner = null;
        }
      }
      final int id = TrackedPool.allPools.count();
      TrackedPool.allPools.add(pool);
      return id;
    }
  }

  public static TrackedPool forClass(final Class forClass) {
    synchronized (TrackedPool.lock) {
      return null;
    }
  }

  public static int countInUse() {
    synchronized (TrackedPool.lock) {
      int total = 0;
      final Cursor it = TrackedPool.allPools.iterator();
      while (it.hasNext()) {
        total += ((TrackedPool)it.next()).inUse;
      }
      it.delete();
      TrackedPool.liveObjects = total;
      return total;
    }
  }

  public static int estimateBytes() {
    synchronized (TrackedPool.lock) {
      int total = 0;
      final Cursor it = TrackedPool.allPools.iterator();
      while (it.hasNext()) {
        final TrackedPool pool = (TrackedPool)it.next();
        total += pool.inUse * pool.estimateSize();
        for (int i = 0; i < pool.sharedObjects.length; ++i) {
          final Object obj = pool.sharedObjects[i];
          if (obj instanceof PooledString) {
            total += ((PooledString)obj).totalLength() * 2;
          }
          else if (obj instanceof TextBuilder) {
            total += ((TextBuilder)obj).getLength() * 2;
          }
          else if (obj instanceof PooledArrayList) {
            total += ((PooledArrayList)obj).count() * 4;
          }
          else if (obj instanceof PooledHashMap) {
            total += ((PooledHashMap)obj).size() * 4;
          }
        }
      }
      it.delete();
      return total;
    }
  }

  public static int estimateFreeBytes() {
    synchronized (TrackedPool.lock) {
      int total = 0;
      final Cursor it = TrackedPool.allPools.iterator();
      while (it.hasNext()) {
        final TrackedPool pool = (TrackedPool)it.next();
        total += pool.freeCount * pool.estimateSize();
        for (int i = 0; i < pool.objects.length; ++i) {
          final Object obj = pool.objects[i];
          if (obj instanceof PooledString) {
            total += ((PooledString)obj).size() * 2;
          }
          else if (obj instanceof TextBuilder) {
            total += ((TextBuilder)obj).getLength() * 2;
          }
          else if (obj instanceof PooledArrayList) {
            total += ((PooledArrayList)obj).count() * 4;
          }
          else if (obj instanceof PooledHashMap) {
            total += ((PooledHashMap)obj).size() * 4;
          }
        }
      }
      it.delete();
      return total;
    }
  }

  // Returns all pools sorted by the number of objects in use, highest first.
  public static PooledArrayList sortedByUse() {
    TrackedPool.byUse.clear();
    final Cursor it = TrackedPool.allPools.iterator();
    while (it.hasNext()) {
      final TrackedPool pool = (TrackedPool)it.next();
      final Cursor sit = TrackedPool.byUse.iterator();
      while (true) {
        if (!sit.hasNext()) {
          TrackedPool.byUse.add(pool);
          break;
        }
        if (((TrackedPool)sit.next()).inUse < pool.inUse) {
          TrackedPool.byUse.insert(sit.nextIndex(), pool);
          break;
        }
      }
      sit.delete();
    }
    it.delete();
    return TrackedPool.byUse;
  }

  static Class loadClass(final String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public TrackedPool(final Class type) {
    this(type, DEFAULT_CAPACITY);
  }

  public TrackedPool(final Class type, final int size) {
    super(type);
    this.className = type.getName();
    this.poolId = assignPoolId(this, type);
    this.objects = new Object[0];
    this.sharedObjects = new Object[0];
    this.labels = new String[0];
    this.sink = new PoolOutputStream(this);
    this.printer = new PrintStream(this.sink);
    this.growth = size;
  }

  // XOR-decodes an encoded string constant with a five-character key.
  private static String transformText(final String text) {
    final char[] c = text.toCharArray();
    for (int i = 0; i < c.length; ++i) {
      c[i] ^= ((i % 5 == 0) ? 'p' : ((i % 5 == 1) ? 'd' : ((i % 5 == 2) ? '\u000e' : ((i % 5 == 3) ? 'B' : '+'))));
    }
    return new String(c);
  }
}
