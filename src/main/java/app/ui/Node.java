package app.ui;

import app.grid.Grid;

/** A board piece: moves between screen points, may be held outside the grid, keeps its chain flags. */
public abstract class Node extends Sprite {
    private boolean queued, selected, moving;
    private int selection, fromX, fromY, toX, toY, wait, duration, elapsed;

    /** Places the piece at a screen point. */
    public void setPosition(int px, int py) {
        Grid g = HandleRegistry.getGrid();
        moving = false;
        setGridPosition(px - g.toScreenX(0), py - g.toScreenY(0));
    }

    /** Moves the piece to a screen point after wait ms, over the given ms. */
    public void moveTo(int px, int py, int wait, int duration) {
        Grid g = HandleRegistry.getGrid();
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

    public void onTick(int delta) {
        super.onTick(delta);
        if (moving && (wait -= delta) < 0) {
            elapsed -= wait;
            wait = 0;
            if (elapsed >= duration) {
                moving = false;
                setGridPosition(toX, toY);
            } else {
                setGridPosition(fromX + (toX - fromX) * elapsed / duration, fromY + (toY - fromY) * elapsed / duration);
            }
        }
    }

    /** Held by a queue or the swapper: off the grid's chains. */
    public void setQueued(boolean q) {
        queued = q;
    }

    public boolean isSkipped() {
        return queued;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getSelectionCount() {
        return selection;
    }

    public void setSelectionCount(int flags) {
        selection = flags;
    }

    public void reuse() {
        super.reuse();
        queued = selected = moving = false;
        selection = 0;
    }
}
