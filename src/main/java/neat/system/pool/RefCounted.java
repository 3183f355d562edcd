/*
 * Base for pooled objects shared by reference count. retain() and release() are synchronized, and
 * the release that brings the count to zero calls delete(). The base delete() throws, so any
 * subclass whose count can reach zero overrides it. recycle() throws while references remain, and
 * reuse() starts each use at zero.
 */
package neat.system.pool;

import neat.system.Deletable;
import neat.system.Poolable;

public abstract class RefCounted implements Poolable, Deletable {
	private int refCount;
	public static boolean enabled = false;

	synchronized void retain() {
		++this.refCount;
	}

	/**
	 * For example, with a count of 1 this release takes it to 0 and calls delete().
	 */
	synchronized void release() {
		if(--this.refCount == 0) {
			this.delete();
		}

		if(this.refCount < 0) {
			throw new RuntimeException(RefCounted.decodeString("") + this + RefCounted.decodeString(""));
		}
	}

	/**
	 * True while any retain has not yet been matched by a release.
	 */
	public boolean isInUse() {
		return this.refCount != 0;
	}

	public void delete() {
		throw new RuntimeException(RefCounted.decodeString("") + this + RefCounted.decodeString(""));
	}

	public void reuse() {
		this.refCount = 0;
	}

	public void recycle() {
		if(this.refCount != 0) {
			throw new RuntimeException(RefCounted.decodeString("") + this + RefCounted.decodeString(""));
		}
	}

	public Object clone()
	throws CloneNotSupportedException {
		return super.clone();
	}

  private static String decodeString(String encoded) {
    char[] token = encoded.toCharArray();
    int length = token.length;
    int index = 0;
    // XOR with a repeating five-character key
    while (index < length) {
      char currentChar = token[index];
      char xorKey;
      switch (index % 5) {
      case(0): xorKey = 127; break;
      case(1): xorKey = 121; break;
      case(2): xorKey = 29; break;
      case(3): xorKey = 118; break;
      default: xorKey = 4; break;
      }
      token[index] = (char)(currentChar ^ xorKey);
      index++;
    }
    return new String(token);
  }
}
