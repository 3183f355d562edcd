/*
 * Pooled holder for a single ShadowHandle, drawn from a class-wide TrackedPool by obtain or
 * newShadow and given back with release. Its binding comes from PathSelector.getInstance on every
 * call, reuse adds nothing beyond the parent, and recycle deletes the held element before the
 * parent's recycle.
 */
package app.pool2;

import app.ui.PathSelector;
import framework.applet.shadow.BasicShadow;
import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.pool.cache.ShadowHandle;
import neat.system.TrackedPool;

public class DrawableHolder extends BasicShadow {

    private static TrackedPool pool = new TrackedPool(DrawableHolder.class);
    /**
     * reuse leaves this field alone; recycle is the one place that deletes and clears it.
     */
    public ShadowHandle element = null;

    public ResourceBinding createBinding() {
        // Unlike the obtain calls in the other classes here, this uses getInstance; nothing is
        // cached on this object either way.
        return PathSelector.getInstance();
    }

    public void release() {
        pool.release(this);
    }

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public static DrawableHolder obtain() {
        return (DrawableHolder) pool.acquire();
    }

    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        // The null check lets recycle run on an empty holder or twice in a row; the element is
        // gone before super.recycle runs.
        if (element != null) {
            element.delete();
            element = null;
        }
        super.recycle();
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            // The cause is not chained; only its message is kept.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Reverses the XOR applied to the string with a five-value rolling key.
    private static String decrypt(String s) {
        char chars[] = s.toCharArray();
        int length = chars.length;
        boolean longEnough;
        // Length 1 skips the first bounds check and XORs straight away; length 0 returns from the
        // first check with nothing changed.
        if (length == 1) {
            longEnough = false;
        } else {
            longEnough = true;
        }
        int index = 0;
        boolean checkEnd = longEnough;
        do {
            int position;
            if (!checkEnd) {
                char target[] = chars;
                int slot = index;
                do {
                    int key;
                    switch (index % 5) {
                    case 0:
                        key = 101;
                        break;
                    case 1:
                        key = 37;
                        break;
                    case 2:
                        key = 29;
                        break;
                    case 3:
                        key = 124;
                        break;
                    default:
                        key = 44;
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
