/*
 * A pooled button driven by a ButtonGroup spec. setButtonShape swaps its canvas, and the visible,
 * active, pressed and locked flags pick the canvas frame in refresh. setActive, setPressed and
 * setLocked also send onEntityChanged to listeners, and a release inside the visible, active,
 * unlocked canvas sends onEntityActivated. The listener list exists only from reuse to recycle, so
 * listeners can be added only in between.
 */
package app.ui;

import app.applet.ElementListener;
import app.core.MouseButtonListener;
import app.pool2.ButtonGroup;
import neat.cache.ShadowBinding;
import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.PooledString;
import neat.system.TrackedPool;
import neat.system.applet.PooledMousePress;
import neat.system.applet.PooledMouseRelease;
import neat.system.graphics.renderer.Canvas;

/** A button bound from a ButtonGroup record: one canvas whose frame shows its state; a click tells its listeners. */
public class CardSprite extends BaseView implements MouseButtonListener {
    private static TrackedPool pool = new TrackedPool(CardSprite.class);
    private PooledArrayList listeners = null;
    private Canvas canvas = null;
    private PooledString label = null;
    /**
     * reuse starts each instance hidden, active, unpressed and unlocked.
     */
    private boolean visible, active, pressed, locked;

    public static CardSprite obtain() {
        return (CardSprite) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /** A record with its own art (header) shows it from the start. */
    protected void onActivate() {
        if (((ButtonGroup) getSpec()).header != null) {
            setButtonShape(((ButtonGroup) getSpec()).header);
            setVisible(true);
        }
    }

    public PooledString getKey() {
        return getSpec().getKey();
    }

    public void addListener(ElementListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ElementListener listener) {
        listeners.remove(listener);
    }

    public void setButtonShape(ShadowBinding shape) {
        // The old canvas is removed first. refresh then applies the current flags to the new one;
        // a null canvas leaves nothing drawn.
        releaseCanvas();
        canvas = parent.getCanvasNode(shape);
        if (canvas != null) {
            canvas.setLayer(CommandPanel.LAYER);
        }
        refresh();
    }

    public void setIconSize(int width, int height) {
        if (canvas != null) {
            canvas.setSize(width, height);
        }
    }

    public void setPosition(int x, int y) {
        if (canvas != null) {
            canvas.setPosition(x, y);
        }
    }

    public void setLabel(PooledString text) {
        // The previous label is deleted and the caller keeps its own string, since a duplicate is
        // stored.
        if (label != null) {
            label.delete();
        }
        label = text.duplicate();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        // Unlike the other setters, visibility changes notify no listeners.
        refresh();
    }

    public void setActive(boolean active) {
        this.active = active;
        changed();
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
        changed();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        changed();
    }

    private void changed() {
        refresh();
        Cursor i = listeners.iterator();
        while (i.hasNext()) {
            ((ElementListener) i.next()).onEntityChanged(this);
        }
        // Each iterator is a pooled Cursor that must be deleted after the walk.
        i.delete();
    }

    // frame 0 idle, 1 pressed, 2 locked or inactive, as far as the canvas has frames
    private void refresh() {
        if (canvas == null) {
            return;
        }
        canvas.setVisible(visible);
        // Locked or inactive gives 2, else pressed gives 1. With a two-frame canvas, 2 is clamped
        // to 1, and a canvas reporting no frames always gets 0.
        int frame = locked || !active ? 2 : pressed ? 1 : 0;
        canvas.setFrame(Math.min(frame, Math.max(canvas.getFrameCount() - 1, 0)));
    }

    public boolean onMousePress(PooledMousePress event) {
        return false;
    }

    public boolean onMouseRelease(PooledMouseRelease event) {
        // The hit box is half-open: a canvas at x 10 and width 20 takes x 10 through 29.
        if (canvas == null || !visible || !active || locked || event.x < canvas.getX() || event.y < canvas.getY()
                || event.x >= canvas.getX() + canvas.getWidth() || event.y >= canvas.getY() + canvas.getHeight()) {
            return false;
        }
        Cursor i = listeners.iterator();
        while (i.hasNext()) {
            ((ElementListener) i.next()).onEntityActivated(this);
        }
        i.delete();
        // The release is consumed even when no listener is registered.
        return true;
    }

    private void releaseCanvas() {
        if (canvas != null) {
            parent.removeText(canvas);
            canvas = null;
        }
    }

    public void reuse() {
        super.reuse();
        listeners = PooledArrayList.create();
        visible = false;
        active = true;
        pressed = false;
        locked = false;
    }

    public void recycle() {
        // Each listener is popped and told of the removal before the list is deleted.
        while (!listeners.isEmpty()) {
            ((ElementListener) listeners.pop()).onEntityRemoved(this);
        }
        listeners.delete();
        listeners = null;
        releaseCanvas();
        if (label != null) {
            label.delete();
            label = null;
        }
        super.recycle();
    }
}
