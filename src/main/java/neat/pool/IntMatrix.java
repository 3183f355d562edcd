/*
 * Keeps a width-by-height grid of ints in one row-major array, with cell (x, y) at x + y*width,
 * and grows or shrinks it by inserting or removing whole columns or rows at any position.
 * Insertions reuse the backing array when it is large enough and otherwise copy into a larger one
 * from the pool, moving existing cells around the gap. Removals compact the cells within the same
 * array. Every inserted or removed cell is reported through onCellInserted and onCellDeleted,
 * which do nothing here so that subclasses can set up new cells or release what removed cells
 * refer to. setSize, setWidth and setHeight all route through these four operations.
 */
package neat.pool;

import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * A 2-dimensional grid of integer values
 * that can be resized easily.
 */
public class IntMatrix
implements Poolable {
    
    private static TrackedPool pool = null;
    
//----------------------------
    
    protected int[] matrix = null;
    /**
     * Only width*height cells are live. matrix.length may be larger, because resizing never
     * shrinks the array.
     */
    protected int width;
    protected int height;
    
//-------------------------------------------------------------------------
    
    /**
     * Resize the matrix.<br>
     * Elements outside are deleted.
     */
    public void setSize(int newWidth, int newHeight) {
        // Width is changed first, so column callbacks see the old height and row callbacks see the
        // new width.
        setWidth(newWidth);
        setHeight(newHeight);
    }
    
//--------------------------------------
    
    public void setWidth(int newWidth) {
        // Shrinking removes columns at the right edge and growing appends them there, so the
        // surviving cells keep their coordinates. An equal width does nothing.
        if(newWidth < width) {
            removeColumns(
                    newWidth,
                    width - newWidth);
        }else
        if(newWidth > width) {
            insertColumns(
                    width,
                    newWidth - width);
        }
    }
    
    public void setHeight(int newHeight) {
        // As with columns, rows are cut from or added at the bottom edge only.
        if(newHeight < height) {
            removeRows(
                    newHeight,
                    height - newHeight);
        }else
        if(newHeight > height) {
            insertRows(
                    height,
                    newHeight - height);
        }
    }
    
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    
//-------------------------------------------------------------------------
    
    /**
     * Increase the matrix width
     * by the given number of columns,
     * starting at the given position (including).
     */
    public void insertColumns(
            int position,
            int count) {
        // Rows are moved from last to first because the new row stride is wider. In a reused array
        // each row's new start is at or after its old one, so walking backwards never overwrites a
        // row that has not moved yet. For width 3, height 2 and 1 column inserted at 1, row 1
        // copies cells 4..5 to 6..7 and cell 3 to 4, then row 0 copies 1..2 to 2..3.
        int newWidth  = width + count;
        int newSize   = newWidth * height;
        int[] newArr;
        // A larger array is taken from the pool only when the current one is too small, and the
        // old one is handed back after copying.
        if(newSize > matrix.length) {
            newArr = pool.newIntArray(newSize);
        }else{
            newArr = matrix;
        }
        int rightStart  = position + count;
        int leftCount  = position;
        int rightCount = width - position;
        for(int y=(height-1); y>=0; y--) {
            int oldYPos = y * width;
            int newYPos = y * newWidth;
            // Within a row, the part right of the gap is moved before the left part. The two
            // destination ranges are separate, and copyInts handles the overlap with the source.
            if(rightCount!=0) {
                copyInts(
                        matrix,
                        oldYPos + position,
                        newArr,
                        newYPos + rightStart,
                        rightCount);
            }if(leftCount!=0) {
                copyInts(
                        matrix,
                        oldYPos,
                        newArr,
                        newYPos,
                        leftCount);
            }
        }
        if(matrix != newArr){
            pool.recycleIntArray(matrix);
            matrix = newArr;
        }
        width = newWidth;
        // Callbacks run after width is updated, so the indices are in the new layout and cover
        // columns position..position+count-1 of every row. In the example above these are indices
        // 1 and 5.
        markInserted(
                position, 0,
                count, height);
    }
    
//--------------------------------------
    
    /**
     * Remove a specific column range
     * in the matrix width.
     * @param position The column to remove first
     * @param count The number of columns to remove (negative = all from the position)
     */
    public void removeColumns(
            int position,
            int count) {
        // A negative count, or one that runs past the right edge, is clamped to remove everything
        // from position onward. For width 5, position 3 and count 4, two columns are removed.
        if((position + count > width) ||
           (count < 0)) {
            count = width - position;
        }
        int newWidth = width - count;
        int[] newArr = matrix;
        // Deletion callbacks run before any cell moves, so each index still addresses the removed
        // cell and its value in the old layout.
        markDeleted(
                position, 0,
                count, height);
        int rightStart  = position + count;
        int leftCount  = position;
        int rightCount = width - rightStart;
        // Rows are compacted from first to last in the same array. The new stride is narrower, so
        // each row's destination starts at or before its source, and earlier rows never overwrite
        // later ones.
        for(int y=0; y<height; y++) {
            int oldYPos = y * width;
            int newYPos = y * newWidth;
            if(leftCount!=0) {
                copyInts(
                        matrix,
                        oldYPos,
                        newArr,
                        newYPos,
                        leftCount);
            }if(rightCount!=0) {
                copyInts(
                        matrix,
                        oldYPos + rightStart,
                        newArr,
                        newYPos + position,
                        rightCount);
            }
        }
        matrix = newArr;
        width  = newWidth;
    }
    
//--------------------------------------
    
    /**
     * Increase the matrix height
     * by the given number of rows,
     * starting at the given position (including).
     */
    public void insertRows(
            int position,
            int count) {
        // Rows are contiguous, so every row from position down shifts as one block by count*width
        // cells. For width 2, height 3 and 1 row inserted at 1, cells 2..5 move to 4..7 and cells
        // 2..3 become the new row.
        int newHeight  = height + count;
        int newSize = width * newHeight;
        int[] newArr;
        if(newSize > matrix.length) {
            newArr = pool.newIntArray(newSize);
        }else{
            newArr = matrix;
        }
        int leftStart  = position * width;
        int rightStart = (position + count) * width;
        int leftCount  = leftStart;
        int rightCount = (height - position) * width;
        // In a reused array the cells before the gap are already in place, so they are copied only
        // into a new array.
        if((leftCount != 0)&&
            (newArr != matrix)) {
            copyInts(
                    matrix,
                    0,
                    newArr,
                    0,
                    leftCount);
        }if(rightCount != 0) {
            // This is a forward shift that can overlap within the same array, which copyInts
            // handles by copying backwards.
            copyInts(
                    matrix,
                    leftStart,
                    newArr,
                    rightStart,
                    rightCount);
        }
        if(matrix!=newArr){
            pool.recycleIntArray(matrix);
            matrix = newArr;
        }
        height = newHeight;
        markInserted(
                0, position,
                width, count);
    }
    
//--------------------------------------
    
    /**
     * Remove a specific row range
     * in the matrix height.
     * @param position The row to remove first
     * @param count The number of rows to remove (negative = all from position)
     */
    public void removeRows(
            int position,
            int count) {
        // Clamped like removeColumns, so a negative count removes every row from position down.
        if(position + count > height ||
           count < 0) {
            count = height - position;
        }int newHeight = height - count;
        int[] newArr = matrix;
        markDeleted(
                0, position,
                width, count);
        int leftStart  = position * width;
        int rightStart = (position + count) * width;
        int leftCount  = leftStart;
        // Everything after the removed rows slides up over them in one copy. For height 4, width 3
        // and 1 row removed at 1, cells 6..11 move to 3..8.
        int rightCount = (height - position - count) * width;
        if((leftCount != 0)&&
            (newArr != matrix)) {
            copyInts(
                    matrix,
                    0,
                    newArr,
                    0,
                    leftCount);
        }if(rightCount != 0) {
            copyInts(
                    matrix,
                    rightStart,
                    newArr,
                    leftStart,
                    rightCount);
        }
        matrix = newArr;
        height = newHeight;
    }
    
    /**
     * Indices are computed with the current width, so inserts call this only after the layout is
     * updated.
     */
    private void markInserted(
            int x, int y,
            int w, int h) {
        int xEnd = x + w;
        int yEnd = y + h;
        for(int cy=y; cy<yEnd; cy++) {
            int yPos = cy * width;
            for(int cx=x; cx<xEnd; cx++) {
                onCellInserted(yPos + cx);
            }
        }
    }
    
    /**
     * Uses the current width, so removals must call this before any cell moves or width changes.
     */
    private void markDeleted(
            int x, int y,
            int w, int h) {
        int xEnd = x + w;
        int yEnd = y + h;
        for(int cy=y; cy<yEnd; cy++) {
            int yPos = cy * width;
            for(int cx=x; cx<xEnd; cx++) {
                onCellDeleted(yPos + cx);
            }
        }
    }
    
//-------------------------------------------------------------------------
    
    protected void fillRect(
            int x, int y,
            int w, int h,
            int value) {
        // Writes value into each cell of the rectangle without bounds checks, so callers must keep
        // it inside the grid.
        int xEnd = x + w;
        int yEnd = y + h;
        for(int cy=y; cy<yEnd; cy++) {
            int yPos = cy * width;
            for(int cx=x; cx<xEnd; cx++) {
                matrix[yPos + cx] = value;
            }
        }
    }
    
    /**
     * Get the array index for the given coordinates.
     */
    protected int cellIndex(int x, int y) {
        // Rejects coordinates outside the live grid even when the flat index would still fall
        // inside the backing array. On width 3, for example, (3, 0) would otherwise alias (0, 1).
        if((x < 0)||(x >= width)) { throw
            new ArrayIndexOutOfBoundsException(
                    decode("") + x + decode("") + width + ""); }
        if((y < 0)||(y >= height)) { throw
            new ArrayIndexOutOfBoundsException(
                    decode("") + y + decode("") + height + ""); }
        return x + y * width;
    }
    
    /**
     * Search for the given value
     * inside the matrix, starting from 0,0.
     */
    protected int indexOfValue(int value) {
        // Scans only the live cells in row-major order and returns the flat index of the first
        // match, so values left beyond width*height are never found.
        int size = width * height;
        for(int i=0; i<size; i++) {
            if(matrix[i] == value)
                return i;
        }return -1;
    }
    
    /**
     * Search for the given value
     * At or after the given index.
     */
    protected int indexOfValueFrom(int fromIndex, int value) {
        int size = width * height;
        // A fromIndex at or past width*height returns -1 without reading any cell.
        for(int i=fromIndex; i<size; i++) {
            if(matrix[i] == value)
                return i;
        }return -1;
    }
    
//-------------------------------------------------------------------------
    
    protected void onCellInserted(int index) {}
    /**
     * Both hooks receive flat indices whose layout depends on the call site: the new layout after
     * inserts and the old layout before removals.
     */
    protected void onCellDeleted(int index) {}
    
//-------------------------------------------------------------------------
    
    public static IntMatrix obtain() {
        return (IntMatrix) pool.acquire();
    }
    
    public void delete() {
        pool.release(this);
    }
    
    public void reuse() {
        // Each reuse starts from an empty array. Width and height are zero after recycle, so the
        // grid is 0 by 0.
        matrix = pool.newIntArray(0);
    }
    
    public void recycle() {
        // Clears the dimensions so the next reuse starts from an empty grid.
        height = 0;
        width  = 0;
        matrix = null;
    }
    
//-------------------------------------------------------------------------
    
    public static final
    void copyInts(
            int[] src, int srcPos,
            int[] dst, int dstPos,
            int length) {
        // Copies backwards when the source and destination are the same array and the destination
        // lies further on, so each overlapping cell is read before it is overwritten. Shifting
        // cells 0..2 to 1..3, for example, copies cell 2 first.
        if(src==dst && srcPos < dstPos) {
            for(int i=length-1; i>=0; i--) {
                dst[dstPos+i] = src[srcPos+i];
            }return;
        }
        for(int i=0; i<length; i++) {
            dst[dstPos+i] = src[srcPos+i];
        }
    }
    
//=========================================

    static {
        pool = new TrackedPool(IntMatrix.class);
    }

    static Class loadClass(String str) {
        try {
            return Class.forName(str);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    // Reverses the XOR scrambling of string constants
    private static String decode(String str) {
            char[] array = str.toCharArray();
            int arrLen = array.length;
            boolean first = arrLen != 1;
            int index = 0;
            do {
                if(first) {
                    if(index < arrLen) {
                        first = false;
                    } else {
                        return new String(array);
                    }
                } else {
                    char[] loc1 = array;
                    int loc2 = index;
                    do {
                        char c = loc1[loc2];

                        int c2 = 0;
                        switch(index % 5) {
                            case 0 : { c2 = 24; break; }
                            case 1 : { c2 = 93; break; }
                            case 2 : { c2 = 14; break; }
                            case 3 : { c2 = 54; break; }
                            default : { c2 = 77; break; }
                        }
                        loc1[loc2] = (char)(c^c2);
                        index++;

                        first = arrLen == 0;
                        if(first) {
                            loc1 = array;
                            loc2 = arrLen;
                        } else {
                            break;
                        }
                    } while(true);
                    first = true;
                }
            } while(true);
        }
}
