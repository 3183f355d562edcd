/*
 * Mouse-press events kept in a class-wide TrackedPool; each obtain overload acquires one and fills
 * it from its source event, and delete returns it.
 */
package neat.system.applet;

import java.awt.event.MouseEvent;

import neat.system.TrackedPool;
import neat.system.wrapper.directx.DxInputEvent;

public class PooledMousePress extends MouseEventData {
	private static TrackedPool pool = new TrackedPool(PooledMousePress.class);

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, carrying the original message.
	 */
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
            arr[i] ^= i % 5 == 0 ? 98 : ((i % 5 == 1) ? 68 : ((i % 5 == 2) ? 92 : ((i % 5 == 3) ? 59 : 23)));
        }
        return new String(arr);
    }

	/**
	 * The pool may hand back a previously used instance; the setter overwrites every
	 * MouseEventData instance field, so old values do not leak through.
	 */
	public static PooledMousePress obtain(MouseEvent mouseevent) {
		PooledMousePress ref = (PooledMousePress)pool.acquire();
		ref.setFromMouseEvent(mouseevent);
		return ref;
	}

	public static PooledMousePress obtain(DxInputEvent dxinputevent) {
		PooledMousePress ref = (PooledMousePress)pool.acquire();
		ref.setFromDxEvent(dxinputevent);
		return ref;
	}

	/**
	 * Returns the object to the pool; the same object can reappear from a later obtain.
	 */
	public void delete() {
		pool.release(this);
	}
}
