/*
 * Base for pooled views that reach their Board through the owner of the inherited parent. The unit
 * mover and transform accessors both go through getBoard, so they fail in the same way when that
 * owner is missing or is not a Board.
 */
package app.ui;

import app.applet.Owner;
import app.applet.PooledElement;

public abstract class BaseView extends PooledElement {

    public static boolean debugEnabled;

    public Board getBoard() {
        Owner handle = parent.getOwner();
        // A null or non-Board owner raises a RuntimeException whose message ends with the owner's
        // string form, which is null when there is no owner.
        if (handle == null || !(handle instanceof Board)) {
            throw new RuntimeException(new StringBuffer(decode("")).append(handle).toString());
        }
        return (Board) handle;
    }

    public UnitMover getUnitMover() {
        return getBoard().getUnitMover();
    }

    public TweenedTransform getTransform() {
        return getBoard().getTransform();
    }

    public abstract void delete();

    // XORs every character with a key that cycles through five values
    private static String decode(String value) {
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
                // The key depends on the position: index 5 gives 5 % 5 = 0 and key 86, while index
                // 9 gives 4 and key 41.
                switch (index % 5) {
                    case 0:
                        key = 86;
                        break;
                    case 1:
                        key = 18;
                        break;
                    case 2:
                        key = 92;
                        break;
                    case 3:
                        key = 8;
                        break;
                    default:
                        key = 41;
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
