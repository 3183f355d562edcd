/*
 * Pooled EntityData subclass that owns one ShadowBinding and has its own static TrackedPool for
 * obtain(), newShadow() and release(). activate() only unbinds the handle and leaves it set, while
 * recycle() deletes and clears it before the base recycle. The handle therefore survives
 * activate() and is disposed of only by recycle().
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

public class SingleHandle extends EntityData {
    public ShadowBinding handle = null;

    private static TrackedPool pool = new TrackedPool(SingleHandle.class);

    private static Class loadedClass;

    public void activate() {
	// Skips silently when no handle is set; the field stays non-null after unbind().
	if (this.handle != null) {
	    this.handle.unbind();
	}
    }

    public void release() {
	pool.release(this);
    }

    public static BoundMember newShadow() {
	return ((BoundMember)pool.acquire());
    }

    public static SingleHandle obtain() {
	return ((SingleHandle)pool.acquire());
    }

    public void reuse() {
	super.reuse();
    }

    public void recycle() {
	// Deleted before super.recycle() and then cleared, so a later activate() or recycle() finds
	// null and does nothing to it.
	if (this.handle != null) {
	    this.handle.delete();
	    this.handle = null;
	}
	super.recycle();
    }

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
		    key = 90;
		    break;
		case 1:
		    key = 37;
		    break;
		case 2:
		    key = 6;
		    break;
		case 3:
		    key = 15;
		    break;
		default:
		    key = 122;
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
