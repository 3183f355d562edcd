/*
 * Places a pooled cell model on the shared grid as the view's drawable and hit area. The model is
 * obtained in reuse() and held until recycle(), which unregisters it from the grid before deleting
 * it. In between, setBounds, or onSourceAttached with a TimerState, positions and sizes the model
 * and registers it again. Views come from and go back to a class-wide TrackedPool through obtain()
 * and delete().
 */
package app.ui;

import app.scene.SceneBase;
import app.net.Hittable;
import app.grid.CellModel;
import app.grid.Drawable;
import app.pool2.TimerState;
import neat.system.TrackedPool;

public class AreaView extends SizedView {

    private static TrackedPool POOL;

    /**
     * Null until reuse() and again after recycle(); the size, bounds and grid methods all
     * dereference it, so they work only in between.
     */
    private CellModel content;

    public AreaView() {
        content = null;
    }

    /**
     * The offset is forced to zero, so (10, 20, 100, 50) puts the model at 10,20 with size 100x50.
     */
    public void setBounds(int x, int y, int width, int height) {
        content.setPosition(x, y);
        content.setOffset(0, 0);
        content.setSize(width, height);
        attach();
    }

    protected Drawable getDrawable() {
        return content;
    }

    protected void attach() {
        // Removing first lets setBounds run repeatedly, each call pairing the view with content
        // afresh.
        HandleRegistry.getGrid().remove(this, content);
        HandleRegistry.getGrid().add(this, content);
    }

    private void detach() {
        HandleRegistry.getGrid().remove(this, content);
    }

    protected void onSourceAttached(SceneBase event) {
        super.onSourceAttached(event);
        // Any source other than a TimerState raises a RuntimeException whose message ends with the
        // event's string form.
        if (!(event instanceof TimerState)) {
            throw new RuntimeException(new StringBuffer(decode("")).append(event).toString());
        } else {
            TimerState timerState = (TimerState) event;
            setBounds(timerState.x, timerState.y, timerState.width, timerState.height);
            return;
        }
    }

    public int getWidth() {
        return content.getWidth();
    }

    public int getHeight() {
        return content.getHeight();
    }

    public Hittable getBounds() {
        return content;
    }

    public static AreaView obtain() {
        return (AreaView) POOL.acquire();
    }

    public void delete() {
        POOL.release(this);
    }

    public void reuse() {
        super.reuse();
        content = CellModel.obtain();
    }

    public void recycle() {
        // Must come before content.delete(), since the grid removal uses the still-live content.
        detach();
        content.delete();
        content = null;
        super.recycle();
    }

    static {
        POOL = new TrackedPool(AreaView.class);
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }

    // XORs every character with a key that cycles through five values
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        // Zero characters return at the first check, one character skips the check and is
        // processed at once, and longer input is checked before each character.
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
                // Index 7 gives 7 % 5 = 2, so that character is XORed with 75.
                switch (index % 5) {
                    case 0:
                        key = 29;
                        break;
                    case 1:
                        key = 13;
                        break;
                    case 2:
                        key = 75;
                        break;
                    case 3:
                        key = 6;
                        break;
                    default:
                        key = 109;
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
