/*
 * Drag variant of the pooled mouse events: instances come from a TrackedPool kept per class, are
 * filled by obtain from an AWT or DX event, and go back through delete.
 */
package neat.system.applet;

import java.awt.event.MouseEvent;

import neat.system.TrackedPool;
import neat.system.wrapper.directx.DxInputEvent;

public class PooledMouseDrag extends MouseEventData {
	/**
	 * Static, so one pool serves every caller of this class; the other mouse event kinds have
	 * their own pools.
	 */
	private static TrackedPool pool = new TrackedPool(PooledMouseDrag.class);

	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

    // XOR each character with a five-value rolling key
    private static String decryptString(String obf) {
        char[] arr = obf.toCharArray();
        final int len = arr.length;
        for (int i = 0; i < len; i++) {
            arr[i] ^= i % 5 == 0 ? 95 : ((i % 5 == 1) ? 31 : ((i % 5 == 2) ? 28 : ((i % 5 == 3) ? 105 : 121)));
        }
        return new String(arr);
    }

	/**
	 * setFromMouseEvent writes all six instance fields, so a recycled object carries no stale
	 * coordinates or button flags.
	 */
	public static PooledMouseDrag obtain(MouseEvent mouseevent) {
        PooledMouseDrag ref = (PooledMouseDrag) pool.acquire();
        ref.setFromMouseEvent(mouseevent);
        return ref;
    }

	public static PooledMouseDrag obtain(DxInputEvent dxinputevent) {
        PooledMouseDrag ref = (PooledMouseDrag)pool.acquire();
        ref.setFromDxEvent(dxinputevent);
        return ref;
    }

	/**
	 * Releases to the same pool the object was acquired from; using it afterwards may read another
	 * event's data.
	 */
	public void delete() {
		pool.release(this);
	}
}
