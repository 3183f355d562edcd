/*
 * Pooled key-release event whose fields KeyEventData fills from either an AWT KeyEvent or a
 * DirectX input event. Each obtain takes an instance from this class's pool and fills it from its
 * argument, and delete gives it back.
 */
package neat.system.applet;

import java.awt.event.KeyEvent;

import neat.system.TrackedPool;
import neat.system.wrapper.directx.DxInputEvent;

public class PooledKeyRelease extends KeyEventData {
	private static TrackedPool pool = new TrackedPool(PooledKeyRelease.class);
	/**
	 * Loads a class by name, turning the checked ClassNotFoundException into an unchecked
	 * NoClassDefFoundError that keeps the same message.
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
            arr[i] ^= i % 5 == 0 ? 23 : ((i % 5 == 1) ? 77 : ((i % 5 == 2) ? 9 : ((i % 5 == 3) ? 102 : 114)));
        }
        return new String(arr);
    }

	public static PooledKeyRelease obtain(KeyEvent keyevent) {
		PooledKeyRelease ref = (PooledKeyRelease)pool.acquire();
		ref.setFromKeyEvent(keyevent);
		return ref;
	}

	public static PooledKeyRelease obtain(DxInputEvent dxinputevent) {
		PooledKeyRelease ref = (PooledKeyRelease)pool.acquire();
		ref.setFromDxEvent(dxinputevent);
		return ref;
	}

	public void delete() {
		pool.release(this);
	}
}
