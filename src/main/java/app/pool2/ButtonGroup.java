/*
 * Pooled record that owns one shadow binding and five pooled strings, handed out from a class-wide
 * TrackedPool by obtain or newShadow and given back with release. recycle deletes each handle it
 * still holds before the parent's recycle runs, and createBinding pairs the record with a
 * CardSprite asked for on each call.
 */
package app.pool2;

import app.ui.CardSprite;
import framework.applet.shadow.GroupShadow;
import engine.binding.ResourceBinding;
import neat.pool.PooledString;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

public class ButtonGroup extends GroupShadow {

    /**
     * Shared by every instance and by both static factories; release returns this very object to
     * it.
     */
    private static TrackedPool pool = new TrackedPool(ButtonGroup.class);
    public ShadowBinding header = null;
    public PooledString footer = null;
    public PooledString leftEdge = null;
    public PooledString rightEdge = null;
    public PooledString topEdge = null;
    public PooledString bottomEdge = null;

    public ResourceBinding createBinding() {
        return CardSprite.obtain();
    }

    public void release() {
        pool.release(this);
    }

    /**
     * Same pooled object as obtain, only typed as BoundMember; the cast throws ClassCastException
     * if the class is not one through its parent.
     */
    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public static ButtonGroup obtain() {
        return (ButtonGroup) pool.acquire();
    }

    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        // Each handle is deleted and then nulled, so a repeated recycle skips it and unset fields
        // are left alone; the parent's recycle runs only after all six are cleared.
        if (header != null) {
            header.delete();
            header = null;
        }
        if (footer != null) {
            footer.delete();
            footer = null;
        }
        if (leftEdge != null) {
            leftEdge.delete();
            leftEdge = null;
        }
        if (rightEdge != null) {
            rightEdge.delete();
            rightEdge = null;
        }
        if (topEdge != null) {
            topEdge.delete();
            topEdge = null;
        }
        if (bottomEdge != null) {
            bottomEdge.delete();
            bottomEdge = null;
        }
        super.recycle();
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            // Turns the checked ClassNotFoundException into an unchecked Error that keeps only the
            // message, not the cause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Reverses the XOR applied to the string with a five-value rolling key.
    private static String decrypt(String s) {
        char chars[] = s.toCharArray();
        int length = chars.length;
        boolean longEnough;
        // Only a one-character input starts on the XOR branch; every other length starts on the
        // bounds check, so an empty input returns at once unchanged.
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
                    // The key is chosen by index mod 5, with the default covering remainder 4; for
                    // example, index 7 takes the case-2 key.
                    switch (index % 5) {
                    case 0:
                        key = 89;
                        break;
                    case 1:
                        key = 98;
                        break;
                    case 2:
                        key = 84;
                        break;
                    case 3:
                        key = 126;
                        break;
                    default:
                        key = 89;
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
