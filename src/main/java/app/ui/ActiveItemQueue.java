/*
 * Specializes the item queue to keep a single current sprite as well as the inherited waiting and
 * active lists, and reads position, delay and duration from a PooledRange source. Items that
 * finish moving become current through onEnqueued, which first removes the previous current from
 * the parent. Instances come from a shared tracked pool: getInstance acquires one, delete releases
 * it, and recycle drops the current sprite.
 */
package app.ui;

import app.pool2.PooledRange;
import app.scene.SceneBase;

import neat.system.TrackedPool;

public class ActiveItemQueue extends ItemQueue {
    private static TrackedPool pool = new TrackedPool(ActiveItemQueue.class);
    private Sprite current = null;

    private void setCurrent(Sprite current) {
        // Removing the old current first means at most one current sprite stays attached to the
        // parent.
        releaseCurrent();
        this.current = current;
        this.current.setHolder(this);
    }

    private void releaseCurrent() {
        if (current != null) {
            parent.removeNode(current);
            current = null;
        }
    }

    protected boolean accepts(Sprite item) {
        return true;
    }

    protected void onAdd(Sprite item) {

    }

    protected void onActivate(Sprite item) {
        // This runs after advance has forced a non-negative offset to -1, so the moving item ends
        // up at -30; advance resets it to 0 when the move ends.
        item.setScaleOffset(-30);
    }

    protected void onEnqueued(Sprite item) {
        setCurrent(item);
    }

    protected int getX(Sprite item) {
        // The cast depends on onSourceAttached having rejected other sources; startIndex gives x
        // and endIndex gives y, both converted to pixels by the board.
        PooledRange node = (PooledRange) getSpec();
        return getBoard().toPixelX(node.startIndex);
    }

    protected int getY(Sprite item) {
        PooledRange node = (PooledRange) getSpec();
        return getBoard().toPixelY(node.endIndex);
    }

    protected int getDelay(Sprite item) {
        return ((PooledRange) getSpec()).step;
    }
    protected int getDuration(Sprite item) {
        return ((PooledRange) getSpec()).limit;
    }

    protected Sprite peek() {
        return current;
    }

    protected void onSourceAttached(SceneBase node) {
        super.onSourceAttached(node);
        // The superclass check runs first, so a source must pass both its type test and this
        // PooledRange test.
        if (!(node instanceof PooledRange)) {
            throw new RuntimeException(decode("") + node);
        }
    }

    public void apply(Sprite node) {
        super.apply(node);

        // A sprite applied elsewhere stops being current, so a later recycle does not remove it
        // from the parent.
        if (node == current) {
            current = null;
        }
    }

    public static ActiveItemQueue getInstance() {
        return (ActiveItemQueue) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();

    }

    public void recycle() {
        releaseCurrent();
        super.recycle();
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (java.lang.ClassNotFoundException classNotFoundException) {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
    }

    // XORs each character with a five-value rotating key
    private static String decode(String input) {
        char [] chars = input.toCharArray();
        boolean checkEnd = false;
        checkEnd = true;

        int i = 0;
        int j = chars.length;

        while (true) {
            if (!checkEnd) {
                chars[i] = (char) (chars[i] ^ ((i % 5 == 0) ? 78 : (i % 5 == 1) ? 44 : (i % 5 == 2) ? 83 : (i % 5 == 3) ? 73 : 61));
                i++;

                if (j != 0) {
                    checkEnd = true;
                } else {
                    i = j; i = chars[i];
                }
            } else {
                if (i >= j) {
                    return new String(chars);
                } else {
                    checkEnd = false;
                }
            }
        }
    }
}
