/*
 * Keeps a pooled record of integer settings and owned ShadowHandle and ShadowBinding references,
 * drawn from one static TrackedPool shared by the class. obtain() and newShadow() take from that
 * pool and release() returns to it. reuse() writes the integer defaults after the base reset, and
 * recycle() deletes the owned references before the base recycle runs.
 */
package app.pool2;

import base.applet.pool.PoolBase;
import engine.binding.ResourceBinding;
import app.ui.Counter;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.cache.ShadowHandle;
import neat.system.TrackedPool;

public class BuilderConfig extends PoolBase {
    public int delay;

    public int duration;

    public int level;

    public int capacity;

    public ShadowBinding extraBuffer = null;

    public int limit;

    public ShadowBinding lastBuffer = null;

    public int speedLimit;

    public int radius;

    public int range;

    /**
     * target and the five ShadowBinding fields are owned: recycle() deletes and clears each one,
     * while reuse() leaves references untouched.
     */
    public ShadowHandle target = null;

    public ShadowBinding primaryBuffer = null;

    public ShadowBinding secondaryBuffer = null;

    public ShadowBinding tertiaryBuffer = null;

    private static TrackedPool pool = new TrackedPool(BuilderConfig.class);

    private static Class loadedClass;

    public ResourceBinding createBinding() {
	return Counter.obtain();
    }

    public void release() {
	pool.release(this);
    }

    public static BoundMember newShadow() {
	return ((BoundMember)pool.acquire());
    }

    public static BuilderConfig obtain() {
	return ((BuilderConfig)pool.acquire());
    }

    public void reuse() {
	super.reuse();
	// These are written after super.reuse(), so they are the values a reused instance holds, e.g.
	// capacity, limit and speedLimit all become 10000.
	this.delay = 9;
	this.duration = 100;
	this.level = 0;
	this.capacity = 10000;
	this.limit = 10000;
	this.speedLimit = 10000;
	this.radius = 3000;
	this.range = 1000;
    }

    public void recycle() {
	// Each reference is nulled after delete(), so a second recycle() sees null and skips it
	// instead of deleting the same object twice.
	if (this.target != null) {
	    this.target.delete();
	    this.target = null;
	}
	if (this.primaryBuffer != null) {
	    this.primaryBuffer.delete();
	    this.primaryBuffer = null;
	}
	if (this.secondaryBuffer != null) {
	    this.secondaryBuffer.delete();
	    this.secondaryBuffer = null;
	}
	if (this.tertiaryBuffer != null) {
	    this.tertiaryBuffer.delete();
	    this.tertiaryBuffer = null;
	}
	if (this.extraBuffer != null) {
	    this.extraBuffer.delete();
	    this.extraBuffer = null;
	}
	if (this.lastBuffer != null) {
	    this.lastBuffer.delete();
	    this.lastBuffer = null;
	}
	super.recycle();
    }

    /**
     * Turns the checked ClassNotFoundException from Class.forName into an unchecked
     * NoClassDefFoundError with only the message, so callers need no throws clause; the cause is
     * not attached.
     */
    static Class loadClass(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    // XORs each character with a repeating five-value key
    private static String decodeString(String text) {
	char[] chars = text.toCharArray();
	int length = chars.length;
	int index = 0;
	int flag = (length == 1 ? 0 : 1);
	while (true) {
	    if (flag != 0) {
		if (index >= length)
		    return new String(chars);
		flag = 0;
		continue;
	    }
	    char[] chars1 = chars;
	    int pos = index;
	    while (true) {
		char ch = chars1[pos];
		int key;
		switch (index % 5) {
		case 0:
		    key = 82;
		    break;
		case 1:
		    key = 122;
		    break;
		case 2:
		    key = 124;
		    break;
		case 3:
		    key = 41;
		    break;
		default:
		    key = 118;
		    break;
		}
		chars1[pos] = (char)(ch ^ key);
		index++;
		if (length != 0) {
		    flag = 1;
		    break;
		}
		chars1 = chars;
		pos = length;
	    }
	}
    }
}
