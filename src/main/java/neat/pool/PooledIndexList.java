package neat.pool;

import neat.system.Disposable;
import neat.system.TrackedPool;

public class PooledIndexList extends ListOwner
{
    public int add(Object o)
    {
        if (o == null)
        {
            throw new NullPointerException(decrypt(""));
        }

        if (freeCount == 0)
        {
            ensureCapacity(1);
            elements[slotCount] = o;
            elementInserted(slotCount);

            return slotCount++;
        }
        int nextFreeSlot = freeSlots[--freeCount];

        elements[nextFreeSlot] = o;
        elementInserted(nextFreeSlot);

        return nextFreeSlot;
    }

    /**
     * Removes all elements from this PooledIndexList, leaving it empty.
     */
    public void clear()
    {
        for (int n = 0; n < slotCount; n++)
        {
            elements[n] = null;
        }

        slotCount = 0;
        freeCount = 0;

        elementsCleared();
    }

    /**
     * Returns true if this PooledIndexList contains the specified element.
     */
    public boolean contains(Object v)
    {
        if (v == null)
        {
            return false;
        }

        for (int n = 0; n < slotCount; n++)
        {
            if (elements[n] != null)
            {
                if (elements[n].equals(v))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares the specified object with this PooledIndexList for equality. To be equal by this PooledIndexList the
     * size of the two PooledIndexList must be the same and for each element in the PooledIndexList, the object
     * comparing must have an element at the same index, and the elements must be equal. This implementation compares
     * all elements including those that are currently marked as free.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PooledIndexList))
        {
            return false;
        }

        PooledIndexList comparing = (PooledIndexList) obj;

        if (comparing.slotCount != slotCount)
        {
            return (false);
        }

        for (int n = 0; n < slotCount; n++)
        {
            Object object1 = elements[n];
            Object object2 = comparing.elements[n];

            if (object1 == null)
            {
                if (object2 != null)
                {
                    return (false);
                }
            }
            else if (!object1.equals(object2))
            {
                return (false);
            }
        }
        return (true);
    }

    /**
     * Return the object stored at the specified index.
     */
    public Object get(int index)
    {
        if ((index < 0) || (index >= slotCount))
        {
            throw new ArrayIndexOutOfBoundsException(decrypt("")
                + index + decrypt(""));
        }

        return (elements[index]);
    }

    /**
     * Returns the index in this PooledIndexList of the first occurrence of the specified object, or -1 if the
     * PooledIndexList does not contain this object.
     */
    public int indexOf(Object v)
    {
        for (int n = 0; n < slotCount; n++)
        {
            if (elements[n] != null)
            {
                if (elements[n].equals(v))
                {
                    return (n);
                }
            }
        }
        return (-1);
    }

    /**
     * Tests if this PooledIndexList maps no elements.
     */
    public boolean isEmpty()
    {
        return (slotCount == freeCount);
    }

    /**
     * Retrieves and returns an iterator for the elements in the list. The iterator is registered with this list.
     */
    public Cursor iterator()
    {
        IndexIterator iter = IndexIterator.obtain(this);

        addIterator(iter);

        return iter;
    }

    /**
     * Returns the index in this PooledIndexList of the last occurrence of the specified object, or -1 if the
     * PooledIndexList does not contain this object.
     */
    public int lastIndexOf(Object elem)
    {
        for (int n = slotCount - 1; n >= 0; n--)
        {
            if (elements[n] != null)
            {
                if (elements[n].equals(elem))
                {
                    return (n);
                }
            }
        }

        return (-1);
    }

    /**
     * Removes the element at the specified position in this PooledIndexList and marks the slot as free.
     */
    public Object removeAt(int index)
    {
        Object oldValue = get(index);

        if (freeCount >= freeSlots.length)
        {
            int newFree[] = pool.newIntArray(freeCount + PooledIndexList.DEFAULT_FREE_CAPACITY);

            System.arraycopy(freeSlots, 0, newFree, 0, freeCount);
            pool.recycleIntArray(freeSlots);
            freeSlots = newFree;
        }
        freeSlots[freeCount++] = index;
        elements[index] = null;
        elementRemoved(index);

        return (oldValue);
    }

    public boolean remove(Object item)
    {
        int index = indexOf(item);

        if (index == -1)
        {
            return false;
        }

        removeAt(index);

        return true;
    }

    /**
     * Replace the object stored at the given index. The contained object must be non null, if this parameter is null
     * the NullPointerException is thrown.
     */
    public Object set(int index, Object element)
    {
        if (element == null)
        {
            throw new NullPointerException(decrypt(""));
        }

        if (index < 0)
        {
            throw new ArrayIndexOutOfBoundsException(decrypt("")
                + index + decrypt(""));
        }

        if (index >= slotCount)
        {
            ensureCapacity(index - slotCount + 1);
            slotCount = index + 1;
        }

        Object oldValue = get(index);

        for (int n = 0; (oldValue == null) && (n < freeCount); n++)
        {
            if (freeSlots[n] == index)
            {
                freeSlots[n] = freeSlots[--freeCount];
            }
        }
        elements[index] = element;

        return (oldValue);
    }

    /**
     * Returns the number of elements stored in this PooledIndexList that are not currently marked as free.
     */
    public int size()
    {
        return (slotCount - freeCount);
    }

    /**
     * Returns the number of elements in this PooledIndexList including any that may currently be free.
     */
    public int highWaterMark()
    {
        return (slotCount);
    }

    /**
     * Removes and deletes all objects in the list.
     */
    public void clearAndDelete()
    {
        Cursor iter = iterator();

        while (iter.hasNext())
        {
            Object obj = iter.next();

            if (obj instanceof Disposable)
            {
                iter.remove();

                ((Disposable) obj).delete();
            }
        }

        iter.delete();

        clear();
    }

    /**
     * Ensures that the specified number of elements can be added to this PooledIndexList.
     */
    private void ensureCapacity(int extra)
    {
        // Check whether the indexed list is big enough for the new objects
        if ((slotCount + extra) <= elements.length)
        {
            return;
        }

        // Make the array bigger
        Object[] newElems = pool.newObjectArray(slotCount + extra + PooledIndexList.DEFAULT_GROW_CAPACITY);

        System.arraycopy(elements, 0, newElems, 0, slotCount);

        pool.recycleObjectArray(elements);

        elements = newElems;
    }

    protected Object elements[];

    /**
     * The number of items in the list including any that may have been freed.
     */
    protected int slotCount;

    /** The list of indexes that have been freed */
    protected int freeSlots[];

    /**
     * This is the number of elements we have freed so we can reuse existing slot instead of expanding the list all the
     * time. <br>
     * <br>
     * This tells how many free slots there are.
     */
    protected int freeCount;

    /** Constructs an empty list with the default capacity. */
    public PooledIndexList()
    {
        elements = pool.newObjectArray(PooledIndexList.DEFAULT_CAPACITY);
        slotCount = 0;

        freeSlots = pool.newIntArray(PooledIndexList.DEFAULT_FREE_CAPACITY);
        freeCount = 0;
    }

    private static TrackedPool pool = new TrackedPool(PooledIndexList.class);

    /** Default initial capacity. */
    static public final int DEFAULT_CAPACITY = 5;

    /** Amount to expand the free slot list by. */
    public static final int DEFAULT_FREE_CAPACITY = 5;

    /** Default index capacity */
    static public final int DEFAULT_INDEX_CAPACITY = 5;

    /** Default grow capacity when space runs out */
    static public final int DEFAULT_GROW_CAPACITY = 5;

    public static PooledIndexList create()
    {
        return (PooledIndexList) pool.acquire();
    }

    public void delete()
    {
        pool.release(this);
    }

    /**
     * Used to indicate that the ownership of this object has been taken back for normal use.
     */
    public void reuse()
    {
        super.reuse();
    }

    /**
     * Used to indicate that the ownership of this object has been taken by the pool.
     */
    public void recycle()
    {
        super.recycle();

        clear();
    }

    static Class loadClass(String className)
    {
        Class classRef;

        try
        {
            classRef = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }

        return (classRef);
    }     private static String decrypt(String s)
    {
        char[] data = s.toCharArray();
        int n = data.length;
        boolean r = n != 0;

        for (int i = 0; r ? i < n : i > n;)
        {
            char ch = data[i];
            char x = '\000';

            switch (i % 5)
            {
                case 0:
                    x = '\032';
                    break;
                case 1:
                    x = '\'';
                    break;
                case 2:
                    x = '6';
                    break;
                case 3:
                    x = 'q';
                    break;
                default:
                    x = ':';
            }

            data[i] = (char) (ch ^ x);
            i++;
            r = n != 0;
        }

        return (new String(data));
    }
}
