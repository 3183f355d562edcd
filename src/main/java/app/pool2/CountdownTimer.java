/*
 * Pooled timer record with an elapsed count, a duration, a repeat flag and an optional sprite
 * binding, kept in a class-wide TrackedPool. reuse restarts it at elapsed 0 with duration 1000 and
 * repeat off, and recycle deletes the sprite before the parent's own recycle; createBinding asks
 * Spawner for a binding on each call.
 */
package app.pool2;

import app.ui.Spawner;
import engine.binding.ResourceBinding;
import framework.applet.shadow.EffectShadow;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

public class CountdownTimer extends EffectShadow {

    private static TrackedPool pool = new TrackedPool(CountdownTimer.class);
    /**
     * Owned by this timer: recycle deletes it, while reuse leaves it as it is.
     */
    public ShadowBinding sprite = null;
    public int elapsed;
    public int duration;
    public boolean repeat;

    public ResourceBinding createBinding() {
        return Spawner.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public static BoundMember newShadow() {
        // Same object as obtain, cast to BoundMember.
        return (BoundMember) pool.acquire();
    }

    public static CountdownTimer obtain() {
        return (CountdownTimer) pool.acquire();
    }

    public void reuse() {
        // The parent resets first; then elapsed and repeat go back to zero and false and duration
        // to 1000, so no earlier countdown carries over.
        super.reuse();
        elapsed = 0;
        duration = 1000;
        repeat = false;
    }

    public void recycle() {
        if (sprite != null) {
            sprite.delete();
            sprite = null;
        }
        super.recycle();
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            // Rethrows as NoClassDefFoundError with the message only.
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
        // For an input of length 3 the loop runs check 0, XOR 0, check 1, XOR 1, check 2, XOR 2,
        // check 3 and then returns.
        boolean checkEnd = longEnough;
        do {
            int position;
            if (!checkEnd) {
                char target[] = chars;
                int slot = index;
                do {
                    int key;
                    // The key follows index mod 5.
                    switch (index % 5) {
                    case 0:
                        key = 79;
                        break;
                    case 1:
                        key = 67;
                        break;
                    case 2:
                        key = 106;
                        break;
                    case 3:
                        key = 98;
                        break;
                    default:
                        key = 65;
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
