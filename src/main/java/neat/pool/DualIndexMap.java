package neat.pool;

import neat.system.TrackedPool;

/**
 * A 1-to-1 relation between
 * two groups of objects.<br>
 * Each side can be accessed by a numeric index
 * and by the stored objects.
 */
public class DualIndexMap 
extends ListOwner {
    
    private static TrackedPool pool = null;
    
    private PooledArrayList left;
    private PooledArrayList right;
    
//-------------------------------------------------------------------------
    
    /**
     * Store a relation
     * between the given objects.
     */
    public void addPair(Object leftValue, Object rightValue) {
        left.add(leftValue);
        right.add(rightValue);
    }
    
    /**
     * Remove all relations
     * and values.
     */
    public void clear() {
        left.clear();
        right.clear();
    }
    
    /**
     * Add a relation between 2 specific objects
     * At the given index in both groups.
     */
    public void insertAt(
            int index,
            Object leftValue,
            Object rightValue) {
        left.insert(index, leftValue);
        right.insert(index, rightValue);
    }
    
    /**
     * Find out if the given object
     * Is set in the left side of the relation.
     */
    public boolean containsLeft(Object leftValue) {
        return left.contains(leftValue);
    }
    
    /**
     * Find out if the given object
     * Is set in the right side of the relation.
     */
    public boolean containsRight(Object rightValue) {
        return right.contains(rightValue);
    }
    
    /**
     * Compare with another DualIndexMap object.<br>
     * Returns true if both the left and the right sides are equal.
     */
    public boolean equals(Object other) {
        if(!(other instanceof DualIndexMap))return false;
        DualIndexMap that = (DualIndexMap)other;
        if(!left.equals(that.left))return false;
        if(!right.equals(that.right))return false;
        return true;
    }
    
    /**
     * Get the item at the given position
     * In the left group.
     */
    public Object leftAt(int index) {
        return left.get(index);
    }
    
    /**
     * Get the item at the given position
     * In the right group.
     */
    public Object rightAt(int index) {
        return right.get(index);
    }
    
    /**
     * Get the object that is set
     * In the left side
     * according to the given object in the right side.
     */
    public Object leftForRight(Object rightValue) {
        int idx = right.indexOf(rightValue);
        if(idx < 0) return null;
        return leftAt(idx);
    }
    
    /**
     * Get the object that is set
     * in the right side
     * according to the given object in the left side.
     */
    public Object rightForLeft(Object leftValue) {
        int idx = left.indexOf(leftValue);
        if(idx < 0) return null;
        return rightAt(idx);
    }
    
    /**
     * Get the index of the given object
     * In the left side.
     */
    public int leftIndexOf(Object leftValue) {
        return left.indexOf(leftValue);
    }
    
    /**
     * Get the index of the given object
     * In the right side.
     */
    public int rightIndexOf(Object rightValue) {
        return right.indexOf(rightValue);
    }
    
    public boolean isEmpty() {
        return left.isEmpty();
    }
    
    public Cursor leftCursor() {
        HashCursor cursor = HashCursor.of(left);
        left.addIterator(cursor);
        return cursor;
    }
    
    public Cursor rightCursor() {
        HashCursor cursor = HashCursor.of(right);
        right.addIterator(cursor);
        return cursor;
    }
    
    public int leftPositionOf(Object leftValue) {
        return left.lastIndexOf(leftValue);
    }
    
    public int rightPositionOf(Object rightValue) {
        return right.lastIndexOf(rightValue);
    }
    
    public void removeAt(int index) {
        left.removeAt(index);
        right.removeAt(index);
    }
    
    public boolean removeLeft(Object value) {
        int idx = left.indexOf(value);
        if(idx < 0) return false;
        removeAt(idx);
        return true;
    }
    
    public boolean removeRight(Object value) {
        int idx = right.indexOf(value);
        if(idx < 0) return false;
        removeAt(idx);
        return true;
    }
    
    public Object replaceLeft(int index, Object value) {
        return left.set(index, value);
    }
    
    public Object replaceRight(int index, Object value) {
        return right.set(index, value);
    }
    
    public int size() {
        return left.count();
    }
    
    public void clearAndDelete() {
        left.clearAndDelete();
        right.clearAndDelete();
    }
    
//-------------------------------------------------------------------------
    
    public static DualIndexMap obtain() {
        return (DualIndexMap) pool.acquire();
    }
    
    public void delete() {
        pool.release(this);
    }
    
    public void reuse() {
        left = PooledArrayList.create();
        right = PooledArrayList.create();;
    }
    
    public void recycle() {
        left.delete();
        left = null;
        right.delete();
        right = null;
    }
    
//-------------------------------------------------------------------------
    
    public String toString() {
        TextBuilder builder = TextBuilder.obtain();
        builder.appendString(decode(""));
        for(int index=0; index<size(); index++) {
            builder.appendString(decode(""));
            builder.appendInt(index);
            builder.appendString(decode(""));
            builder.appendObject(leftAt(index));
            builder.appendString(decode(""));
            builder.appendObject(rightAt(index));
            builder.appendString("\n");
        }
        builder.appendString("");
        return builder.snapshot();
    }
    
//=========================================

    static {
        pool = new TrackedPool(DualIndexMap.class);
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
                            case 0 : { c2 = 68; break; }
                            case 1 : { c2 = 40; break; }
                            case 2 : { c2 = 62; break; }
                            case 3 : { c2 = 43; break; }
                            default : { c2 = 67; break; }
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
