/*
 * Pooled holder for four owned references (a ShadowHandle, a PooledString and two ShadowBindings),
 * with one static TrackedPool serving obtain(), newShadow() and release(). reuse() adds nothing to
 * the base reset. recycle() runs the base recycle first and only then deletes and clears each
 * owned reference. createBinding() supplies UnitMover.getInstance().
 */
package app.pool2;

import base.applet.pool.PoolBase;
import engine.binding.ResourceBinding;
import app.applet.PooledElement;
import app.ui.UnitMover;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.PooledString;
import neat.pool.cache.ShadowHandle;
import neat.system.TrackedPool;

public class FrameHolder extends PoolBase {
    /**
     * Set only by callers; this class initializes these fields to null and, in recycle(), deletes
     * and clears them.
     */
    public ShadowHandle anchor = null;

    public PooledString joint = null;

    public ShadowBinding valueSource = null;

    public ShadowBinding strut = null;

    private static TrackedPool pool = new TrackedPool(FrameHolder.class);

    private static Class loadedClass;

    public ResourceBinding createBinding() {
	return UnitMover.getInstance();
    }

    public void release() {
	pool.release(this);
    }

    public static BoundMember newShadow() {
	return ((BoundMember)pool.acquire());
    }

    public static FrameHolder obtain() {
	return ((FrameHolder)pool.acquire());
    }

    public void reuse() {
	super.reuse();
    }

    public void recycle() {
	// This is the reverse of the order in SlotContainer and the other owning holders: the base
	// recycle runs first, so these fields are still set while it runs.
	super.recycle();
	// Each guard skips a field that was never set, and nulling it afterwards makes a repeated
	// recycle() a no-op for that field.
	if (this.anchor != null) {
	    this.anchor.delete();
	    this.anchor = null;
	}
	if (this.joint != null) {
	    this.joint.delete();
	    this.joint = null;
	}
	if (this.valueSource != null) {
	    this.valueSource.delete();
	    this.valueSource = null;
	}
	if (this.strut != null) {
	    this.strut.delete();
	    this.strut = null;
	}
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
		    key = 109;
		    break;
		case 1:
		    key = 124;
		    break;
		case 2:
		    key = 51;
		    break;
		case 3:
		    key = 42;
		    break;
		default:
		    key = 94;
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
