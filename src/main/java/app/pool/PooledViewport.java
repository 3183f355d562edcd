/*
 * Holds integer offsets and scales for a viewport in pooled instances. They are taken from one
 * shared TrackedPool through newShadow or simpleAcquire and given back with release.
 */
package app.pool;

import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class PooledViewport extends BoundMember {

    /**
     * Shared by all instances; release returns an object here instead of leaving it to be
     * collected.
     */
    private static final TrackedPool pool =
        new TrackedPool(PooledViewport.class);

    public static boolean cacheEnabled;

    public int offsetX;
    public int offsetY;
    public int scaleX;
    public int scaleY;

    private static Class cachedClass;

    public PooledViewport() { }

    public void release() {
        pool.release(this);
    }

    /**
     * Same pool as simpleAcquire, typed as BoundMember for generic binding callers.
     */
    public static BoundMember newShadow() {
        return (BoundMember)pool.acquire();
    }

    public static PooledViewport simpleAcquire() {
        return (PooledViewport)pool.acquire();
    }

    /**
     * Resets the offsets to 0 and the scales to 1, the identity, so that a reused instance does
     * not keep values from its previous use.
     */
    public void reuse() {
        super.reuse();
        this.offsetX = 0;
        this.offsetY = 0;
        this.scaleX = 1;
        this.scaleY = 1;
    }

    public void recycle() {
        super.recycle();
    }

    /* =================================================================
       String decoding and reflection
       ================================================================= */

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * XOR with the same five-character key undoes itself, and the output is as long as the input.
     */
    private static String decodeString(String encoded) {
        char[] buf = encoded.toCharArray();
        int len = buf.length;
        // XOR each character with a repeating five-character key
        for (int i = 0; i < len; i++) {
            char k;
            switch (i % 5) {
                case 0: k = '\u0016'; break;
                case 1: k = 'E'; break;
                case 2: k = 'f'; break;
                case 3: k = '\u0015'; break;
                default: k = '*'; break;
            }
            buf[i] = (char)(buf[i] ^ k);
        }
        return new String(buf);
    }
}
