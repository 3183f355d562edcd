/*
 * Converts between map units, cells and screen positions, and keeps one pooled list per cell of
 * the objects registered over it. setup must run before add or remove, because it sizes the cell
 * array and clears the old lists. Callers must remove an object with the same geometry they added
 * it with, since both methods recompute the covered cells from the model.
 */
package app.grid;

import neat.pool.Cursor;
import neat.pool.EmptyIterator;
import neat.pool.PooledArrayList;

/**
 * The board's map: columns x rows cells of cellWidth x cellHeight map units, shown
 * at an origin on screen. Each cell lists the objects whose CellModel covers it.
 */
public class Grid {
    private int columns, rows, cellWidth, cellHeight, originX, originY;
    private PooledArrayList[] cells = new PooledArrayList[0];

    /**
     * Deletes the old cell lists before making columns times rows new, empty ones.
     */
    public void setup(int columns, int rows, int cellWidth, int cellHeight, int originX, int originY) {
        clear();
        this.columns = columns;
        this.rows = rows;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.originX = originX;
        this.originY = originY;
        cells = new PooledArrayList[columns * rows];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = PooledArrayList.create();
        }
    }

    /**
     * Leaves a zero-length array, so cellEntries answers empty for every index until setup runs
     * again.
     */
    public void clear() {
        for (int i = 0; i < cells.length; i++) {
            cells[i].delete();
        }
        cells = new PooledArrayList[0];
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int columnToX(int column) {
        return column * cellWidth;
    }

    public int rowToY(int row) {
        return row * cellHeight;
    }

    /**
     * floorDiv keeps negative points off the map: with cellWidth 16, x = -1 gives column -1, not
     * 0.
     */
    public int xToColumn(int x) {
        return Math.floorDiv(x, cellWidth);
    }

    public int yToRow(int y) {
        return Math.floorDiv(y, cellHeight);
    }

    public int toWidth(int columns) {
        return columns * cellWidth;
    }

    public int toHeight(int rows) {
        return rows * cellHeight;
    }

    public int toScreenX(int x) {
        return originX + x;
    }

    public int toScreenY(int y) {
        return originY + y;
    }

    /** Index of the cell holding map point (x, y), or -1 outside the map. */
    public int indexOf(int x, int y) {
        // Row-major order: with 4 columns and 16-unit cells, point (35, 20) is column 2, row 1, so
        // its index is 1*4+2 = 6.
        int c = xToColumn(x), r = yToRow(y);
        if (c < 0 || r < 0 || c >= columns || r >= rows) {
            return -1;
        }
        return r * columns + c;
    }

    /**
     * Out-of-range indexes, including the -1 from indexOf, give the shared empty cursor.
     */
    public Cursor cellEntries(int index) {
        if (index < 0 || index >= cells.length) {
            return EmptyIterator.EMPTY;
        }
        return cells[index].iterator();
    }

    public void add(Object owner, CellModel model) {
        // Covers every cell from the model's left-top to its last unit, clamped to the map, and a
        // zero size still counts as one unit. Example: left 10, width 16, cells 16 wide covers
        // columns 0 through floorDiv(25,16) = 1.
        int c0 = Math.max(0, xToColumn(model.getLeft())), r0 = Math.max(0, yToRow(model.getTop()));
        int c1 = Math.min(columns - 1, xToColumn(model.getLeft() + Math.max(1, model.getWidth()) - 1));
        int r1 = Math.min(rows - 1, yToRow(model.getTop() + Math.max(1, model.getHeight()) - 1));
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                cells[r * columns + c].add(owner);
            }
        }
    }

    /**
     * Recomputes the range from the model's current geometry, so call it before moving or resizing
     * the model, or the owner stays listed in its old cells.
     */
    public void remove(Object owner, CellModel model) {
        int c0 = Math.max(0, xToColumn(model.getLeft())), r0 = Math.max(0, yToRow(model.getTop()));
        int c1 = Math.min(columns - 1, xToColumn(model.getLeft() + Math.max(1, model.getWidth()) - 1));
        int r1 = Math.min(rows - 1, yToRow(model.getTop() + Math.max(1, model.getHeight()) - 1));
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                cells[r * columns + c].remove(owner);
            }
        }
    }
}
