/*
 * Pooled holder for three integer durations and one owned ShadowBinding, taken from and returned
 * to a static TrackedPool for this class. reuse() zeroes the durations after the base reset, and
 * recycle() deletes the handle before calling the base recycle; createBinding() pairs it with
 * Transition.obtain().
 */
package app.pool2;

import base.applet.pool.PoolBase;
import engine.binding.ResourceBinding;
import app.ui.Transition;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

public class CounterState extends PoolBase {
    public int fadeInDuration;

    public int fadeOutDuration;

    /**
     * Not reset by reuse(); it becomes null only through its initializer or through recycle(),
     * which deletes it first.
     */
    public ShadowBinding handle = null;

    public int sweepDuration;

    private static TrackedPool pool = new TrackedPool(CounterState.class);

    private static Class loadedClass;

    public ResourceBinding createBinding() {
	return Transition.obtain();
    }

    public void release() {
	pool.release(this);
    }

    public static BoundMember newShadow() {
	return ((BoundMember)pool.acquire());
    }

    public static CounterState obtain() {
	return ((CounterState)pool.acquire());
    }

    public void reuse() {
	super.reuse();
	// All three durations restart at 0, so a pooled instance carries no timing from its previous
	// use.
	this.fadeInDuration = 0;
	this.fadeOutDuration = 0;
	this.sweepDuration = 0;
    }

    public void recycle() {
	// The null check lets recycle() run on an instance whose handle was never set, and clearing
	// the field makes repeat calls skip delete().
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
		    key = 89;
		    break;
		case 1:
		    key = 85;
		    break;
		case 2:
		    key = 113;
		    break;
		case 3:
		    key = 95;
		    break;
		default:
		    key = 41;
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
