/*
 * A pooled BoundMember that carries a rectangle as left, top, right and bottom, plus an index.
 * newShadow and obtain both take an instance from the same pool, typed as BoundMember or as
 * ShadowBounds, and release returns it there.
 */
package neat.system.graphics;

import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class ShadowBounds extends BoundMember {

    public int left;
    public int top;
    public int right;
    public int bottom;
    public int index;

    public ShadowBounds() {}

    public void release() {
        pool.release(this);
    }

    public static BoundMember newShadow() {
        // Comes from the same pool as obtain and is typed as the base class for callers that only
        // need a BoundMember.
        return ((BoundMember) pool.acquire());
    }

    private static TrackedPool pool = new TrackedPool(ShadowBounds.class);

    public static ShadowBounds obtain() {
        return (ShadowBounds) pool.acquire();
    }

    public void reuse() {
        super.reuse();
        // After the base reset, every edge is marked unset with -1. index is not reset and keeps
        // the value it held before.
        left = top = right = bottom = -1;
    }

    public void recycle() {
        super.recycle();
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Reverses the XOR obfuscation applied to string constants.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // Each character is XORed with one of five keys chosen by its position modulo 5.
            switch (index % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars);
    }

}
