/*
 * Pooled shake record with amplitude, steps, decay and strength, declared at the end of the class
 * together with its TrackedPool. reuse sets steps to 100 and the three floats to 1 after the
 * parent's reset; no handles are held, so recycle only calls the parent. createBinding asks
 * PopupEffect.obtain for a binding each time.
 */
package app.pool2;

import app.ui.PopupEffect;
import engine.binding.ResourceBinding;
import framework.applet.shadow.EffectShadow;
import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class ShakeEffect extends EffectShadow {

    public ResourceBinding createBinding() {
        return PopupEffect.obtain();
    }

    public void reuse() {
        // The parent resets first, so these defaults are written after anything it resets.
        super.reuse();
        amplitude = 1.0F;
        steps = 100;
        decay = 1.0F;
        strength = 1.0F;
    }

    public void recycle() {
        super.recycle();
    }

    public static ShakeEffect obtain() {
        // Uses the pool field declared at the bottom of the class; static initializers run in
        // textual order, but they finish during class initialization, before this method can run.
        return (ShakeEffect) pool.acquire();
    }

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            // Only the message is kept when rethrowing.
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
        do {
            int position;
            if (!checkEnd) {
                char target[] = chars;
                int slot = index;
                do {
                    int key;
                    // The key is chosen by index mod 5, with remainder 4 taking the default.
                    switch (index % 5) {
                    case 0:
                        key = 16;
                        break;
                    case 1:
                        key = 99;
                        break;
                    case 2:
                        key = 35;
                        break;
                    case 3:
                        key = 61;
                        break;
                    default:
                        key = 122;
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

    public void release() {
        // Returns this object to the same pool that obtain and newShadow draw from.
        pool.release(this);
    }

    private static Class cachedClass;
    public float amplitude;
    public int steps;
    public float decay;
    public float strength;
    /**
     * Initialized last among the static fields, after cachedClass.
     */
    private static TrackedPool pool = new TrackedPool(ShakeEffect.class);
}
