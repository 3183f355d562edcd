/*
 * Variant of AreaView that acts as a LifecycleListener with empty attach and draw callbacks, and
 * keeps all bounds and grid behaviour from its parent. It has its own TrackedPool, reached through
 * obtainPassive and delete. Calling delete on a passive view therefore returns it to that pool,
 * not to the one behind AreaView.obtain.
 */
package app.ui;

import app.core.LifecycleListener;
import neat.system.TrackedPool;

public class PassiveAreaView extends AreaView implements LifecycleListener {

    private static TrackedPool pool;

    /**
     * Both lifecycle callbacks are empty, so this view reacts to neither of them.
     */
    public void onAttach() {
    }

    public void draw() {
    }

    public static PassiveAreaView obtainPassive() {
        return (PassiveAreaView) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Delegates so that the parent still obtains the cell model on reuse, and unregisters and
     * deletes it on recycle.
     */
    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        super.recycle();
    }

    static {
        pool = new TrackedPool(PassiveAreaView.class);
    }

    /**
     * Converts ClassNotFoundException to NoClassDefFoundError in the same way as AreaView.
     */
    static Class findClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }

    // XORs every character with a key that cycles through five values
    private static String decodeName(String value) {
        char[] chars = value.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        if (length == 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            if (checkEnd != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] target = chars;
            int position = index;
            while (true) {
                char current = target[position];
                int key;
                // Index 8 gives 8 % 5 = 3, so that character is XORed with 61.
                switch (index % 5) {
                    case 0:
                        key = 36;
                        break;
                    case 1:
                        key = 105;
                        break;
                    case 2:
                        key = 63;
                        break;
                    case 3:
                        key = 61;
                        break;
                    default:
                        key = 76;
                        break;
                }
                target[position] = (char) (current ^ key);
                index++;
                if (length != 0) {
                    checkEnd = 1;
                    break;
                }
                target = chars;
                position = length;
            }
        }
    }

}
