/*
 * Mouse-release events recycled through a static TrackedPool: obtain takes an instance and fills
 * it from an AWT MouseEvent or a DxInputEvent, and delete puts it back.
 */
package neat.system.applet;

import java.awt.event.MouseEvent;

import neat.system.TrackedPool;
import neat.system.wrapper.directx.DxInputEvent;

public class PooledMouseRelease extends MouseEventData {
	/**
	 * One pool for this class alone, separate from those of the other mouse event kinds.
	 */
	private static TrackedPool pool = new TrackedPool(PooledMouseRelease.class);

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
            arr[i] ^= i % 5 == 0 ? 31 : ((i % 5 == 1) ? 1 : ((i % 5 == 2) ? 13 : ((i % 5 == 3) ? 80 : 3)));
        }
        return new String(arr);
    }

	/**
	 * Time, position and button flags come from the AWT event; the pooled instance keeps none of
	 * its earlier values.
	 */
	public static PooledMouseRelease obtain(MouseEvent mouseevent) {
		PooledMouseRelease ref = (PooledMouseRelease)pool.acquire();
		ref.setFromMouseEvent(mouseevent);
		return ref;
	}

	public static PooledMouseRelease obtain(DxInputEvent dxinputevent) {
		PooledMouseRelease ref = (PooledMouseRelease)pool.acquire();
		ref.setFromDxEvent(dxinputevent);
		return ref;
	}

	/**
	 * Once released, the object belongs to the pool and may be handed out again.
	 */
	public void delete() {
		pool.release(this);
	}
}
