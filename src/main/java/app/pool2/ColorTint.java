/*
 * Pooled tint record holding four colour factors, two scale factors and an optional TintFilter,
 * taken from a class-wide TrackedPool by obtain or newShadow and returned with release. reuse sets
 * all six floats to 1 after the parent's reset; recycle deletes the filter, if any, before handing
 * over to the parent.
 */
package app.pool2;

import app.ui.FadingHighlight;
import engine.binding.ResourceBinding;
import framework.applet.shadow.EffectShadow;
import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class ColorTint extends EffectShadow {

    private static TrackedPool pool = new TrackedPool(ColorTint.class);
    public float red;
    public float green;
    public float blue;
    public float tintAlpha;
    public float scaleX;
    public float scaleY;
    /**
     * reuse does not touch this field; only recycle clears it, deleting it first.
     */
    public TintFilter filter = null;

    public ResourceBinding createBinding() {
        return FadingHighlight.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public static ColorTint obtain() {
        return (ColorTint) pool.acquire();
    }

    public void reuse() {
        // The parent reset runs first so nothing it does can overwrite these values; all six
        // factors become 1.
        super.reuse();
        red = 1.0F;
        green = 1.0F;
        blue = 1.0F;
        tintAlpha = 1.0F;
        scaleX = 1.0F;
        scaleY = 1.0F;
    }

    public void recycle() {
        // The filter is deleted and nulled before super.recycle runs, and the null check lets a
        // second recycle pass over it.
        if (filter != null) {
            filter.delete();
            filter = null;
        }
        super.recycle();
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            // This is an unchecked Error carrying only the message of the lookup failure.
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
                    // Remainder 4 falls to the default key; index 9, for example, gives 9 mod 5 =
                    // 4 and takes it.
                    switch (index % 5) {
                    case 0:
                        key = 85;
                        break;
                    case 1:
                        key = 91;
                        break;
                    case 2:
                        key = 81;
                        break;
                    case 3:
                        key = 91;
                        break;
                    default:
                        key = 12;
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
                // Reached once index equals length; the result is a new String over the XORed
                // array, and the argument string is left as it was.
                if (position >= length) {
                    return new String(chars);
                }
            }
        } while (true);
    }

    private static Class cachedClass;
}
