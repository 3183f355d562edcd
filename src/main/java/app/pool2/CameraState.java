/*
 * Pooled camera record with an integer limit and angle and four float view values, drawn from a
 * class-wide TrackedPool by obtain or newShadow and returned with release. reuse lets the parent
 * reset first and then writes this class's defaults, while recycle only defers to the parent
 * because no handles are held here.
 */
package app.pool2;

import app.ui.MovingBadge;
import engine.binding.ResourceBinding;
import framework.applet.shadow.EffectShadow;
import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class CameraState extends EffectShadow {

    private static TrackedPool pool = new TrackedPool(CameraState.class);
    public int zoomLimit;
    public int angle;
    public float panX;
    public float panY;
    public float zoom;
    public float alpha;

    public ResourceBinding createBinding() {
        // Each call asks MovingBadge.obtain for a binding; nothing is stored on this object.
        return MovingBadge.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public static BoundMember newShadow() {
        // Same object as obtain, typed as BoundMember by a cast that fails with ClassCastException
        // if the type does not match.
        return (BoundMember) pool.acquire();
    }

    public static CameraState obtain() {
        return (CameraState) pool.acquire();
    }

    public void reuse() {
        // The parent reset runs first; afterwards alpha is 1, zoomLimit is 500, and angle, pan and
        // zoom are all zero.
        super.reuse();
        zoomLimit = 500;
        angle = 0;
        panX = 0.0F;
        panY = 0.0F;
        zoom = 0.0F;
        alpha = 1.0F;
    }

    public void recycle() {
        super.recycle();
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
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
        // checkEnd switches the loop between one bounds check and one XOR of chars[index], so each
        // character is XORed once before index reaches length.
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
                        key = 71;
                        break;
                    case 1:
                        key = 58;
                        break;
                    case 2:
                        key = 75;
                        break;
                    case 3:
                        key = 75;
                        break;
                    default:
                        key = 57;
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
