/*
 * Variant of TimerState with its own static TrackedPool, so its instances are acquired from and
 * released to that pool rather than TimerState's. It keeps the inherited x, y, width and height
 * and their reset to 0. It changes only the pool and the binding, which comes from
 * PassiveAreaView.obtainPassive().
 */
package app.pool2;

import engine.binding.ResourceBinding;
import app.ui.PassiveAreaView;
import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class OverlayTimerState extends TimerState {
    private static TrackedPool overlayPool = new TrackedPool(OverlayTimerState.class);

    private static Class overlayClass;

    public ResourceBinding createBinding() {
	return PassiveAreaView.obtainPassive();
    }

    /**
     * Overrides release() so an overlay instance goes back to overlayPool, not to the pool that
     * TimerState.release() uses.
     */
    public void release() {
	overlayPool.release(this);
    }

    /**
     * This method is static, so it hides rather than overrides TimerState.newShadow(). Which pool
     * is used depends on the class named in the call.
     */
    public static BoundMember newShadow() {
	return ((BoundMember)overlayPool.acquire());
    }

    public static OverlayTimerState obtainOverlay() {
	return ((OverlayTimerState)overlayPool.acquire());
    }

    public void reuse() {
	super.reuse();
    }

    public void recycle() {
	super.recycle();
    }

    static Class loadOverlayClass(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    // XORs each character with a repeating five-value key
    private static String decodeOverlayString(String text) {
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
		    key = 35;
		    break;
		case 1:
		    key = 30;
		    break;
		case 2:
		    key = 100;
		    break;
		case 3:
		    key = 89;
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
