/*
 * Pooled layer record owning four shadow bindings, two pooled strings and four integer offset and
 * scroll values, kept in a class-wide TrackedPool and reached through obtain or newShadow. reuse
 * zeroes the offsets and scroll positions after the parent's reset, and recycle calls the parent's
 * recycle before deleting its own six handles. createBinding asks TimerView.obtain for a binding
 * on each call.
 */
package app.pool2;

import app.ui.TimerView;
import framework.applet.shadow.RequestHandle;
import engine.binding.ResourceBinding;
import neat.pool.PooledString;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

public class ParticleLayer extends RequestHandle {

    /**
     * Shared by all instances; release hands this object back to it.
     */
    private static TrackedPool pool = new TrackedPool(ParticleLayer.class);
    public ShadowBinding backdrop = null;
    public PooledString scroll = null;
    public ShadowBinding overlay = null;
    public ShadowBinding sparkles = null;
    public ShadowBinding glowLayer = null;
    /**
     * Offset and scroll values are set to zero by reuse and left unchanged by recycle.
     */
    public int offsetX;
    public int offsetY;
    public int scrollX;
    public int scrollY;
    public PooledString parallax = null;

    public ResourceBinding createBinding() {
        return TimerView.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public static BoundMember newShadow() {
        // This is obtain's object typed as BoundMember, by a cast that throws ClassCastException
        // if it does not fit.
        return (BoundMember) pool.acquire();
    }

    public static ParticleLayer obtain() {
        return (ParticleLayer) pool.acquire();
    }

    public void reuse() {
        // The parent resets first, then the four ints are zeroed; the handle fields are not
        // touched here.
        super.reuse();
        offsetX = 0;
        offsetY = 0;
        scrollX = 0;
        scrollY = 0;
    }

    public void recycle() {
        // As in ParticleEmitter, the parent is recycled before this class's handles are deleted.
        super.recycle();
        // Handles are released in declaration order, each nulled after delete so a second recycle
        // skips it.
        if (backdrop != null) {
            backdrop.delete();
            backdrop = null;
        }
        if (scroll != null) {
            scroll.delete();
            scroll = null;
        }
        if (overlay != null) {
            overlay.delete();
            overlay = null;
        }
        if (sparkles != null) {
            sparkles.delete();
            sparkles = null;
        }
        if (glowLayer != null) {
            glowLayer.delete();
            glowLayer = null;
        }
        // parallax, the second PooledString, is the last handle released.
        if (parallax != null) {
            parallax.delete();
            parallax = null;
        }
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            // Rethrown as an unchecked Error with the message alone.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Reverses the XOR applied to the string with a five-value rolling key.
    private static String decrypt(String s) {
        char chars[] = s.toCharArray();
        int length = chars.length;
        boolean longEnough;
        if (length == 1) {
            longEnough = false;
        } else {
            longEnough = true;
        }
        int index = 0;
        boolean checkEnd = longEnough;
        // The loop alternates a bounds check and one XOR; for an input of length 2 the order is
        // check 0, XOR 0, check 1, XOR 1, check 2, then return.
        do {
            int position;
            if (!checkEnd) {
                char target[] = chars;
                int slot = index;
                do {
                    int key;
                    switch (index % 5) {
                    case 0:
                        key = 47;
                        break;
                    case 1:
                        key = 17;
                        break;
                    case 2:
                        key = 55;
                        break;
                    case 3:
                        key = 63;
                        break;
                    default:
                        key = 13;
                        break;
                    }
                    target[slot] ^= key;
                    index++;
                    if (length != 0) {
                        checkEnd = true;
                        break;
                    }
                    target = chars;
                    slot = length;
                } while (true);
            } else {
                position = index;
                checkEnd = false;
                if (position >= length) {
                    return new String(chars);
                }
            }
        } while (true);
    }

    private static Class cachedClass;
}
