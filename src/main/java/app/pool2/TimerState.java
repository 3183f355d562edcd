/*
 * Pooled rectangle of four integers (x, y, width and height), with one static TrackedPool behind
 * obtain(), newShadow() and release(). reuse() zeroes all four after the base reset, and recycle()
 * owns no references and only delegates. createBinding() supplies AreaView.obtain().
 * OverlayTimerState subclasses this class with its own pool.
 */
package app.pool2;

import base.applet.pool.PoolBase;
import engine.binding.ResourceBinding;
import app.ui.AreaView;
import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class TimerState extends PoolBase {
    public int x;

    public int y;

    public int width;

    public int height;

    /**
     * OverlayTimerState overrides release() and keeps a separate pool, so overlay instances are
     * released to their own pool, not this one.
     */
    private static TrackedPool pool = new TrackedPool(TimerState.class);

    private static Class loadedClass;

    public ResourceBinding createBinding() {
	return AreaView.obtain();
    }

    public void release() {
	pool.release(this);
    }

    public static BoundMember newShadow() {
	return ((BoundMember)pool.acquire());
    }

    public static TimerState obtain() {
	return ((TimerState)pool.acquire());
    }

    public void reuse() {
	super.reuse();
	// Resetting to 0 gives a reused rectangle zero size at the origin; for example, a previous
	// 40x20 area at (5,7) becomes 0x0 at (0,0).
	this.x = 0;
	this.y = 0;
	this.width = 0;
	this.height = 0;
    }

    public void recycle() {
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
		    key = 116;
		    break;
		case 1:
		    key = 111;
		    break;
		case 2:
		    key = 58;
		    break;
		case 3:
		    key = 8;
		    break;
		default:
		    key = 22;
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
