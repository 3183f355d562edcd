/*
 * Keeps a board piece's position in grid coordinates relative to the grid's screen origin. It can
 * jump there with setPosition() or glide there with moveTo(), which onTick() advances after an
 * optional wait. While moving, the piece reports its target as its grid point and counts as
 * skipped. refreshBody() rebuilds its art from the board's body record whenever the value key
 * changes; it runs on activation and on every draw.
 */
package app.ui;

import app.grid.Grid;
import app.pool2.EntityData;
import neat.cache.ShadowBinding;
import neat.pool.PooledString;

/** A board piece: moves between screen points, may be held outside the grid, keeps its chain flags. */
public abstract class Node extends Sprite {
    private boolean queued, selected, moving;
    private int chainFlags, fromX, fromY, toX, toY, wait, duration, elapsed;
    private PooledString body = null;

    /** The card's faces: the front (frames suit * 13 + rank - 1) and the back. */
    void setFaces(ShadowBinding front, ShadowBinding back) {
        if (front != null) {
            setFront(front);
        }
        if (back != null) {
            setBack(back);
        }
    }

    /** Builds the piece's art from the board's record of its body key whenever the key changes. */
    private void refreshBody() {
        PooledString key = getValue();
        // Null-safe comparison with the cached copy: the body is rebuilt only when the key
        // changes, so the per-draw call costs little otherwise.
        if (key == null ? body == null : key.equals(body)) {
            return;
        }
        if (body != null) {
            body.delete();
        }
        // Keeps its own duplicate of the key, which is deleted on the next change or in recycle().
        body = key == null ? null : key.duplicate();
        EntityData d = key == null ? null : getBoard().findBody(key);
        // A key the board has no body for leaves the previous art in place.
        if (d != null) {
            loadFrom(d);
            d.activate();
        }
    }

    protected void onActivate() {
        super.onActivate();
        refreshBody();
    }

    public void draw() {
        refreshBody();
        super.draw();
    }

    /** Places the piece at a screen point. */
    public void setPosition(int px, int py) {
        Grid g = HandleRegistry.getGrid();
        moving = false;
        // With grid origin (32, 16), screen point (96, 80) is stored as (64, 64). Any move in
        // progress is cancelled.
        setGridPosition(px - g.toScreenX(0), py - g.toScreenY(0));
    }

    /** Moves the piece to a screen point after wait ms, over the given ms. */
    public void moveTo(int px, int py, int wait, int duration) {
        Grid g = HandleRegistry.getGrid();
        // While a move is already under way, getGridX/Y return its target, so a new move starts
        // from there rather than from the drawn point.
        fromX = getGridX();
        fromY = getGridY();
        toX = px - g.toScreenX(0);
        toY = py - g.toScreenY(0);
        this.wait = wait;
        this.duration = duration;
        elapsed = 0;
        moving = true;
    }

    public boolean isMoving() {
        return moving || isFlipping();
    }

    /** A moving piece stands for the map point it heads to. */
    public int getGridX() {
        return moving ? toX : super.getGridX();
    }

    public int getGridY() {
        return moving ? toY : super.getGridY();
    }

    public void onTick(int delta) {
        super.onTick(delta);
        // wait counts down. The tick that takes it below zero adds the overshoot to elapsed and
        // pins wait at 0, so later ticks add their whole delta. With wait 100 and 60 ms ticks: the
        // first tick does nothing, the second gives elapsed 20, the third 80.
        if (moving && (wait -= delta) < 0) {
            elapsed -= wait;
            wait = 0;
            // With duration 0, elapsed is already positive here, so the piece snaps to its target
            // and the division below is never reached.
            if (elapsed >= duration) {
                moving = false;
                setGridPosition(toX, toY);
            } else {
                // Integer interpolation: moving from 0 to 100 over 200 ms gives 40 at elapsed 80.
                setGridPosition(fromX + (toX - fromX) * elapsed / duration, fromY + (toY - fromY) * elapsed / duration);
            }
        }
    }

    /** Held by a queue, the swapper or the bonus round. */
    public void setQueued(boolean q) {
        queued = q;
    }

    /** Off the grid's chains while it moves between cells; a held card the swapper lays down counts once it rests. */
    public boolean isSkipped() {
        return moving;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getChainFlags() {
        return chainFlags;
    }

    public void setChainFlags(int flags) {
        chainFlags = flags;
    }

    public void reuse() {
        super.reuse();
        // The cached body key survives reuse; only recycle() drops it.
        queued = selected = moving = false;
        chainFlags = 0;
    }

    public void recycle() {
        if (body != null) {
            body.delete();
            body = null;
        }
        super.recycle();
    }
}
