/*
 * Provides a base pool that creates a new instance through the type's no-argument constructor on
 * every acquire and only counts how many are live. release just decrements that count and throws
 * once it drops below zero. The array helpers always allocate fresh arrays, and the recycle
 * helpers do nothing. estimateSize measures and caches an approximate per-instance footprint.
 */
package neat.system;

public class ObjectPool {
  protected Class type;
  protected int cachedSize;
  private int liveCount;
  public static int totalCount;

  // Estimates the size of one instance from the drop in free memory over ten allocations.
  public int estimateSize() {
    // A result of zero is not cached, so a failed or empty measurement is repeated on the next
    // call.
    if (this.cachedSize <= 0) {
      try {
        this.cachedSize = 0;
        int sampleCount = 0;
        final Object[] samples = new Object[10];
        // Keeping all ten instances in the array keeps them reachable while memory is sampled.
        for (int i = 0; i < samples.length; ++i) {
          final long before = Runtime.getRuntime().freeMemory();
          samples[i] = this.type.newInstance();
          final long after = Runtime.getRuntime().freeMemory();
          // Samples where free memory did not drop are skipped. For example, drops of 64 and 72 in
          // two samples give an average of 68.
          if (before > after) {
            this.cachedSize += (int)(before - after);
            ++sampleCount;
          }
        }
        if (sampleCount > 1) {
          this.cachedSize /= sampleCount;
        }
      }
      catch (Throwable t) {
        this.cachedSize = 0;
      }
    }
    return this.cachedSize;
  }

  public synchronized Object acquire() {
    // The count rises before instantiation, so it also rises when construction throws.
    ++this.liveCount;
    try {
      // Reflection failures are rethrown as unchecked RuntimeException.
      return this.type.newInstance();
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException(transformText("") + e.getMessage());
    }
    catch (InstantiationException e2) {
      throw new RuntimeException(transformText("") + e2.getMessage());
    }
    catch (NoSuchMethodError e3) {
      throw new RuntimeException(transformText("") + e3.getMessage());
    }
  }

  public synchronized void release(final Object obj) {
    --this.liveCount;
    if (this.liveCount < 0) {
      throw new RuntimeException(transformText("") + obj);
    }
  }

  public char[] newCharArray(final int size) {
    return new char[size];
  }

  public byte[] newByteArray(final int size) {
    return new byte[size];
  }

  public int[] newIntArray(final int size) {
    return new int[size];
  }

  public Object[] newObjectArray(final int size) {
    return new Object[size];
  }

  public Object[][] newObjectMatrix(final int size) {
    return new Object[size][];
  }

  public Class[] newClassArray(final int size) {
    return new Class[size];
  }

  /**
   * These recycle methods discard nothing and keep nothing; the arrays are simply left to the
   * garbage collector.
   */
  public void recycleCharArray(final char[] array) {
  }

  public void recycleByteArray(final byte[] array) {
  }

  public void recycleIntArray(final int[] array) {
  }

  public void recycleObjectArray(final Object[] array) {
  }

  public Class getType() {
    return this.type;
  }

  public ObjectPool(final Class type) {
    this.type = type;
    this.liveCount = 0;
    this.cachedSize = 0;
  }

  // XOR-decodes an encoded string constant with a five-character key.
  private static String transformText(final String text) {
    final char[] c = text.toCharArray();
    for (int i = 0; i < c.length; ++i) {
      c[i] ^= ((i % 5 == 0) ? 'T' : ((i % 5 == 1) ? ':' : ((i % 5 == 2) ? '/' : ((i % 5 == 3) ? '(' : 'F'))));
    }
    return new String(c);
  }
}
