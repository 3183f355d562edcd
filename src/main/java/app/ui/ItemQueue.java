/*
 * Abstract queue that releases sprites onto a board one per tick, gated by a delay. Node items
 * wait in a list. When the delay reaches zero, the first waiting node moves to the active list and
 * is animated toward the position subclasses supply. Nodes that stop moving leave the active list
 * and go to onEnqueued, while non-node sprites go there directly. reuse creates the lists and
 * recycle deletes them, so add and onTick need reuse to have run.
 */
package app.ui;

import app.pool2.PooledNode;
import app.scene.SceneBase;

import app.core.LifecycleListener;
import app.core.PageListener;
import app.core.Pausable;
import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.system.Disposable;

public abstract class ItemQueue extends BaseView implements PageListener, LifecycleListener, Pausable, Disposable, Callback {
    /**
     * Ticks left before the next waiting node may start; advance never leaves it negative.
     */
    private int delayTicks;
    private PooledArrayList active = null;
    private PooledArrayList waiting = null;

    protected abstract boolean accepts(Sprite item);

    protected abstract void onAdd(Sprite item);

    protected abstract void onActivate(Sprite item);

    protected abstract void onEnqueued(Sprite item);

    protected abstract int getX(Sprite item);

    protected abstract int getY(Sprite item);

    protected abstract int getDelay(Sprite item);

    protected abstract int getDuration(Sprite item);

    protected abstract Sprite peek();

    public abstract void delete();

    /**
     * Each list is walked with its own cursor, which is deleted before that list is emptied, and
     * every node is removed from the parent.
     */
    public void releaseAll() {
        Cursor iterator;

        iterator = active.iterator();
        while (iterator.hasNext()) {
            Node node = (Node) iterator.next();
            parent.removeNode(node);
        }
        iterator.delete(); active.clear();

        iterator = waiting.iterator();
        while (iterator.hasNext()) {
            Node node = (Node) iterator.next();
            parent.removeNode(node);
        }
        iterator.delete(); waiting.clear();
    }

    public void clear() {
        releaseAll();
    }

    public boolean add(Sprite item) {
        if (accepts(item)) {
            onAdd(item);

            // Nodes wait untouchable for their turn; other sprites are hidden, placed at once at
            // the subclass position and passed to onEnqueued without entering either list.
            if (item instanceof Node) {
                Node node = (Node) item;
                waiting.add(node);
                node.setHolder(this);
                node.setTouchable(false);
                node.setQueued(true);
            } else {
                item.setVisible(false);
                item.setTouchable(false);
                item.setFacing(true);
                item.setGridPosition(getX(item), getY(item));
                onEnqueued(item);
            }
            return true;
        }
        return false;
    }

    private void advance(int tickCount) {
        // Clamping at zero means a tick of 5 with 3 ticks left gives 0 rather than -2, so the next
        // node can start in this same tick.
        if (delayTicks > 0) {
            delayTicks -= tickCount;
            delayTicks = (delayTicks < 0) ? 0 : delayTicks;
        }
        // items whose animation has ended leave the active list
        Cursor iterator = active.iterator();
        while (iterator.hasNext()) {
            Node item = (Node) iterator.next();
            if (!item.isMoving()) {
                iterator.remove();
                item.clearHolder(this);
                item.setScaleOffset(0);
                item.setPosition(getX(item), getY(item));
                onEnqueued(item);
            }
        }
        iterator.delete(); iterator = null;

        // At most one node starts per tick, taken from the front of the waiting list, and only
        // when no delay remains.
        boolean nextInLineAvailable = delayTicks == 0 && waiting.count() > 0;
        if (nextInLineAvailable) {
            Node next = (Node) waiting.removeAt(0);
            active.add(next);
            next.setQueued(false);
            next.setVisible(false);
            int duration = getDuration(next);
            // Fast mode cuts the move to a third, so a duration of 90 becomes 30, and sets facing
            // at once instead of animating a flip.
            if (getBoard().isFastMode()) {
                duration /= 3;
                next.setFacing(true);
            } else {
                next.flipTo(true);
            }
            next.moveTo(getX(next), getY(next),  0, duration);
            // A non-negative offset becomes -1, so a moving node carries a negative offset until
            // advance resets it to 0; onActivate may still override it.
            if (next.getScaleOffset() >= 0) {
                next.setScaleOffset(-1);
            }
            onActivate(next);
            // The delay restarts from the node that has just started.
            delayTicks = getDelay(next);
        }
    }

    /**
     * Returns the newest waiting node, otherwise the newest active node, otherwise whatever the
     * subclass peek reports.
     */
    public Sprite next() {
        if (!waiting.isEmpty()) {
            return (Sprite) waiting.last();
        }

        if (!active.isEmpty()) {
            return (Sprite) active.last();
        } else {
            return peek();
        }
    }

    /**
     * Waiting nodes come first, then active ones, in a newly created list.
     */
    protected PooledArrayList snapshot() {
        PooledArrayList result = PooledArrayList.create();
        Cursor iterator;

        iterator = waiting.iterator();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        iterator.delete();

        iterator = active.iterator();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        iterator.delete();

        return result;
    }

    protected void onSourceAttached(SceneBase node) {
        super.onSourceAttached(node);
        if (!(node instanceof PooledNode)) {
            throw new RuntimeException(decode("") + node);
        }
    }

    public void onStart() {
    }

    public void onTick(int i) {
        advance(i);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void draw() {
    }

    /**
     * Drops every occurrence of the sprite from both lists; unlike releaseAll, it leaves the
     * parent untouched.
     */
    public void apply(Sprite node) {
        Cursor iterator;

        iterator = active.iterator();
        while (iterator.hasNext()) {
            if ((Node) iterator.next() == node) {
                (iterator).remove();
            }
        }
        iterator.delete();

        iterator = waiting.iterator();
        while (iterator.hasNext()) {
            if ((Node) iterator.next() == node) {
                (iterator).remove();
            }
        }
        iterator.delete();
    }

    public void reuse() {
        super.reuse();
        // Each reuse needs fresh lists and a zero delay because recycle deletes the lists and
        // nulls them.
        waiting = PooledArrayList.create();
        delayTicks = 0;
        active = PooledArrayList.create();
    }

    public void recycle() {
        // Nodes leave the parent before the lists are deleted, so none stay attached after
        // recycling.
        releaseAll();
        active.delete(); active = null;
        waiting.delete(); waiting = null;
        super.recycle();
    }

    // XORs each character with a five-value rotating key
    private static String decode(String input) {
        char [] chars = input.toCharArray();
        boolean checkEnd = false;
        checkEnd = true;

        int i = 0;
        int j = chars.length;

        // The loop alternates a bounds check with one character transform; index 3 takes key 76
        // because 3 % 5 == 3.
        while (true) {
            if (!checkEnd) {
                chars[i] = (char) (chars[i] ^ ((i % 5 == 0) ? 75 : (i % 5 == 1) ? 73 : (i % 5 == 2) ? 14 : (i % 5 == 3) ? 76 : 10));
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
