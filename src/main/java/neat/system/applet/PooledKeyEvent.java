/*
 * Pooled key event: the static obtain overloads take an instance from a class-wide TrackedPool and
 * fill it from AWT or DX input, and delete hands it back.
 */
package neat.system.applet;

import java.awt.event.KeyEvent;

import neat.system.TrackedPool;
import neat.system.wrapper.directx.DxInputEvent;

public class PooledKeyEvent extends KeyEventData {
	private static TrackedPool pool = new TrackedPool(PooledKeyEvent.class);

	/**
	 * Rethrows a missing class as NoClassDefFoundError with the same message, so callers need not
	 * catch a checked exception.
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
            arr[i] ^= i % 5 == 0 ? 32 : ((i % 5 == 1) ? 83 : ((i % 5 == 2) ? 8 : ((i % 5 == 3) ? 68 : 63)));
        }
        return new String(arr);
    }


	/**
	 * Every KeyEventData field is overwritten by the setter, so nothing from the instance's
	 * previous use remains visible.
	 */
	public static PooledKeyEvent obtain(KeyEvent keyevent) {
		PooledKeyEvent ref = (PooledKeyEvent)pool.acquire();
		ref.setFromKeyEvent(keyevent);
		return ref;
	}

	public static PooledKeyEvent obtain(DxInputEvent dxinputevent) {
		PooledKeyEvent ref = (PooledKeyEvent)pool.acquire();
		ref.setFromDxEvent(dxinputevent);
		return ref;
	}

	/**
	 * After this the instance may be returned by a later obtain, so the caller must not keep using
	 * it.
	 */
	public void delete() {
		pool.release(this);
	}
}
