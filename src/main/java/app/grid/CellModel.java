/*
 * A pooled rectangle in map units. Position plus offset gives its left-top, and width and height
 * give its extent. bind ties it to a Grid and gives an unsized model the size of one cell.
 * Grid.add and Grid.remove read this same geometry to pick cells. hitTest and intersect compare
 * two models, with the other one shifted by (dx, dy).
 */
package app.grid;

import app.net.Hittable;
import neat.geometry.UnitVector;
import neat.geometry.Vector2;
import neat.system.Poolable;
import neat.system.TrackedPool;

/** The map-space rectangle of a board object, registered on the grid's cells. */
public class CellModel implements Drawable, Hittable, Poolable {
    private static TrackedPool pool = new TrackedPool(CellModel.class);

    private int x, y, offsetX, offsetY, width, height;
    private Grid grid = null;

    public static CellModel obtain() {
        return (CellModel) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void bind(Grid g) {
        grid = g;
        // Only when both are 0: with 16x16 cells, an unsized model becomes 16x16.
        if (width == 0 && height == 0) {
            width = g.toWidth(1);
            height = g.toHeight(1);
        }
    }

    int getLeft() {
        return x + offsetX;
    }

    int getTop() {
        return y + offsetY;
    }

    public boolean isInside(Grid g) {
        // Inside means the whole rectangle lies within columns x rows cells, with its left-top at
        // or past 0.
        return getLeft() >= 0 && getTop() >= 0 && getLeft() + width <= g.toWidth(g.getColumns())
            && getTop() + height <= g.toHeight(g.getRows());
    }

    public boolean hitTest(int myFrame, int otherFrame, Hittable other, int dx, int dy) {
        // The other must be a CellModel. The comparisons are strict, so shared edges do not count:
        // 0..10 against 10..20 gives no hit.
        CellModel o = (CellModel) other;
        int ox = o.getLeft() + dx, oy = o.getTop() + dy;
        return getLeft() < ox + o.width && ox < getLeft() + width && getTop() < oy + o.height && oy < getTop() + height;
    }

    public UnitVector intersect(int myFrame, int otherFrame, Hittable other, int dx, int dy) {
        if (!hitTest(myFrame, otherFrame, other, dx, dy)) {
            return null;
        }
        CellModel o = (CellModel) other;
        Vector2 d = Vector2.obtain();
        // Points from the other's centre to this one's. Centres (5,5) and (15,5) give (-10, 0), so
        // the result is (-1, 0). Equal centres fall back to (0, -1).
        d.set(getLeft() + width / 2f - (o.getLeft() + dx + o.width / 2f), getTop() + height / 2f - (o.getTop() + dy + o.height / 2f));
        if (d.isZero()) {
            d.set(0, -1);
        }
        UnitVector v = d.toUnitVector();
        d.delete();
        return v;
    }

    /**
     * Geometry is zeroed on reuse; the grid reference is dropped on recycle.
     */
    public void reuse() {
        x = y = offsetX = offsetY = width = height = 0;
    }

    public void recycle() {
        grid = null;
    }
}
