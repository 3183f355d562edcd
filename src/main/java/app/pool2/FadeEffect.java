/*
 * Pooled fade record with scale, duration, speed, midpoint and opacity values, drawn from a
 * class-wide TrackedPool through obtain or newShadow and returned by release. reuse gives it unit
 * scale, speed and opacity, zero duration and midpoint 0.5 after the parent's reset; it holds no
 * handles, so recycle only defers to the parent.
 */
package app.pool2;

import engine.binding.ResourceBinding;
import framework.applet.shadow.EffectShadow;
import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class FadeEffect extends EffectShadow {

    private static TrackedPool pool = new TrackedPool(FadeEffect.class);
    public float scaleX;
    public float scaleY;
    public int duration;
    public float speed;
    public float midpoint;
    public float opacity;

    public ResourceBinding createBinding() {
        // Fully qualified because the simple name FadeEffect means this class inside this file;
        // the binding is a different class from app.ui.
        return app.ui.FadeEffect.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public static BoundMember newShadow() {
        // The cast to BoundMember fails with ClassCastException if the pooled object is not one.
        return (BoundMember) pool.acquire();
    }

    public static FadeEffect obtain() {
        return (FadeEffect) pool.acquire();
    }

    public void reuse() {
        // The parent resets first, then the defaults are set, so they are the last values written.
        super.reuse();
        scaleX = 1.0F;
        scaleY = 1.0F;
        duration = 0;
        speed = 1.0F;
        opacity = 1.0F;
        midpoint = 0.5F;
    }

    public void recycle() {
        super.recycle();
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            // Wraps the lookup failure as an Error, keeping the message only.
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
                    // Index mod 5 picks the key; index 5 wraps back to the case-0 key.
                    switch (index % 5) {
                    case 0:
                        key = 14;
                        break;
                    case 1:
                        key = 98;
                        break;
                    case 2:
                        key = 44;
                        break;
                    case 3:
                        key = 113;
                        break;
                    default:
                        key = 110;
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
                // This is the only exit: index has passed every character, and each was XORed
                // once.
                if (position >= length) {
                    return new String(chars);
                }
            }
        } while (true);
    }

    private static Class cachedClass;
}
