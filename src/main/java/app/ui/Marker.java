package app.ui;

import app.applet.Entity;
import neat.system.TrackedPool;

/**
 * Marker is a pooled entity that adds no behaviour of its own to its base class.
 */
public class Marker extends Entity {

    // =========================================================================
    //  Pooling infrastructure
    // =========================================================================

    private static TrackedPool pool = new TrackedPool(Marker.class);

    /**
     * Retrieves a marker from the pool. Callers should never construct markers
     * with new; always ask the pool.
     */
    public static Marker obtain() {
        return (Marker) pool.acquire();
    }

    /**
     * Returns this marker to the pool so it can be reused later. After calling
     * delete(), this instance must not be used again.
     */
    public void delete() {
        pool.release(this);
    }

    /**
     * Called when the marker is pulled from the pool.
     */
    public void reuse() {
        super.reuse();

    }

    public void recycle() {
        super.recycle();

    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // =========================================================================
    //  String decryption
    // =========================================================================

    private static String decodeString(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int i = 0;

        boolean keepLooping = true;

        for (;;) {
            if (keepLooping) {
                if (i >= length) {
                    return new String(chars);
                }
                keepLooping = false;
            } else {
                char[] chars2 = chars;
                int i2 = i;

                for (;;) {
                    char c = chars2[i2];
                    int m;
                    switch (i % 5) {
                        case 0:
                            m = 23;
                            break;
                        case 1:
                            m = 31;
                            break;
                        case 2:
                            m = 51;
                            break;
                        case 3:
                            m = 30;
                            break;
                        default:
                            m = 98;
                            break;
                    }

                    chars2[i2] = ((char) (c ^ m));
                    i++;

                    if (length == 0) {
                        i2 = length;
                        chars2 = chars;
                    } else {
                        keepLooping = true;
                        break;
                    }
                }
            }
        }
    }
}
