/*
 * Mouse-move events drawn from a static TrackedPool: obtain acquires an instance and copies
 * position, time and buttons from an AWT or DX event, and delete releases it for reuse.
 */
package neat.system.applet;

import java.awt.event.MouseEvent;

import neat.system.TrackedPool;
import neat.system.wrapper.directx.DxInputEvent;

public class PooledMouseMove extends MouseEventData {
	private static TrackedPool pool = new TrackedPool(PooledMouseMove.class);

	/**
	 * Converts the checked lookup failure into an unchecked error while keeping its message.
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
            arr[i] ^= i % 5 == 0 ? 120 : ((i % 5 == 1) ? 8 : ((i % 5 == 2) ? 39 : ((i % 5 == 3) ? 117 : 20)));
        }
        return new String(arr);
    }


	public static PooledMouseMove obtain(MouseEvent mouseevent) {
        PooledMouseMove ref = (PooledMouseMove) pool.acquire();
        ref.setFromMouseEvent(mouseevent);
        return ref;
    }

	/**
	 * Goes through setFromDxEvent, so the resulting when field is zero rather than a real time.
	 */
	public static PooledMouseMove obtain(DxInputEvent dxinputevent) {
        PooledMouseMove ref = (PooledMouseMove) pool.acquire();
        ref.setFromDxEvent(dxinputevent);
        return ref;
    }

	/**
	 * Callers own the object from obtain until this call and should drop their reference after it.
	 */
	public void delete() {
		pool.release(this);
	}

}
