/*
 * Places objects on the inherited grid by storing in each cell the slot that the object holds in a
 * PooledIndexList, with -1 marking an empty cell. putAt, remove and getAt translate between
 * coordinates and slots. The cell hooks set new cells to -1 and drop the objects of removed cells
 * from the list, which keeps the grid and the list in step when the grid is resized. Each object
 * can be placed in at most one cell at a time.
 */
package neat.pool;

import neat.system.TrackedPool;

public class ObjectMatrix
extends IntMatrix {
    
    /**
     * This pool is separate from IntMatrix's, so obtain here hands out ObjectMatrix instances.
     */
    private static TrackedPool pool = null;
    
//-------------------------------------------------------------------------
    
    protected PooledIndexList index = null;
    
//-------------------------------------------------------------------------
    
    public void putAt(Object value, int x, int y) {
        // cellIndex checks the coordinates against the live grid before the cell is read.
        int cell = cellIndex(x, y);
        int old  = matrix[cell];
        // Any object already in the cell is dropped first. Putting the same object back into its
        // own cell therefore passes the duplicate check and stores it again.
        if(old >= 0) {
            index.removeAt(old);
        }if(index.contains(value)) { throw
            new RuntimeException(
                    decode("")
                    + value + decode("")); }
        // The cell keeps the slot returned by add, and getAt resolves that slot back to the
        // object.
        matrix[cell] = index.add(value);
    }
    
//--------------------------------------
    
    public void remove(Object value) {
        // Throws when the object is not placed. Otherwise it drops the object from the list, then
        // finds the cell that held the slot and marks it empty.
        int idx = index.indexOf(value);
        if(idx<0) { throw
            new RuntimeException(
                    decode("")
                    + value + decode("")); }
        index.removeAt(idx);
        int cell = indexOfValue(idx);
        if(cell<0) { throw
            new RuntimeException(
                    decode("")
                    + value + decode("") + idx + ""); }
        matrix[cell] = -1;
    }
    
//--------------------------------------
    
    public Object getAt(int x, int y) {
        int cell = cellIndex(x, y);
        int slot = matrix[cell];
        // Empty cells answer null.
        if(slot < 0)
            return null;
        return index.get(slot);
    }
    
//--------------------------------------
    
    public int columnOf(Object value) {
        int idx = index.indexOf(value);
        if(idx < 0)return -1;
        // The column comes from the flat index of the first cell holding the slot. With width 4,
        // flat index 9 gives column 1.
        return indexOfValue(idx) % width;
    }
    
    public int rowOf(Object value) {
        int idx = index.indexOf(value);
        if(idx < 0)return -1;
        // With width 4, flat index 9 gives row 2.
        return indexOfValue(idx) / width;
    }
    
//--------------------------------------
    
    public boolean contains(Object value) {
        return index.contains(value);
    }
    
    public Cursor cursor() {
        return index.iterator();
    }
    
//-------------------------------------------------------------------------
    
    public void clear() {
        // Empties the list and marks every live cell -1, keeping the grid's size.
        index.clear();
        fillRect(
                0, 0,
                width, height, -1);
    }
    
//-------------------------------------------------------------------------
    
    protected void onCellInserted(int i) {
        // New cells start empty, whether they came from a reused array or a new one.
        matrix[i] = -1;
    }
    
    /**
     * A removed cell that held an object drops it from the list, and empty cells are skipped.
     */
    protected void onCellDeleted(int i) {
        int slot = matrix[i];
        if(slot < 0)return;
        index.removeAt(slot);
    }
    
//-------------------------------------------------------------------------
    
    public static ObjectMatrix obtain() {
        return (ObjectMatrix) pool.acquire();
    }
    
    public void delete() {
        pool.release(this);
    }
    
    public void reuse() {
        // The parent array is set up before the list is created, and recycle releases them in the
        // reverse order.
        super.reuse();
        index = PooledIndexList.create();
    }
    
    public void recycle() {
        index.delete();
        index = null;
        super.recycle();
    }
    
//=========================================

    static {
        pool = new TrackedPool(ObjectMatrix.class);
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
                            case 0 : { c2 = 71; break; }
                            case 1 : { c2 = 63; break; }
                            case 2 : { c2 = 109; break; }
                            case 3 : { c2 = 121; break; }
                            default : { c2 = 124; break; }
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
