/*
 * A growable list of non-null objects. Its backing arrays come from a TrackedPool shared by every
 * instance and go back to it. Instances are taken with create() and handed back with delete().
 * Each insert, removal or clear is reported through the inherited elementInserted, elementRemoved
 * and elementsCleared hooks. Iterators come from iterator() and are registered with the list.
 */
package neat.pool;

import neat.system.TrackedPool;

// NON SYNCHRONIZED

public class PooledArrayList extends ListOwner
{
    public void add(Object v)
    {
        if (v == null)
        {
            throw new NullPointerException(decrypt(""));
        }

        // Grows the array only when it is full, by the one needed slot plus DEFAULT_GROW_CAPACITY.
        ensureCapacity(1);
        elements[size++] = v;
        elementInserted(size - 1);
    }

    public void insert(int index, Object element)
    {
        if (element == null)
        {
            throw new NullPointerException(decrypt(""));
        }

        ensureCapacity(1);
        // Shifts the tail up one slot, starting from the end so no element is overwritten before
        // it moves. For example, with size 3 and index 1, slot 3 gets slot 2, slot 2 gets slot 1,
        // and then slot 1 takes the new element.
        for (int i = size - 1; i >= index; i--)
        {
            elements[i + 1] = elements[i];
        }
        elements[index] = element;
        size++;
        elementInserted(index);
    }

    public void clear()
    {
        // Nulls only the used slots, so the list keeps no references to cleared objects while its
        // array stays allocated.
        for (int n = 0; n < size; n++)
        {
            elements[n] = null;
        }
        size = 0;

        elementsCleared();
    }

    public boolean contains(Object obj)
    {
        for (int n = 0; n < size; n++)
        {
            // Stored elements are never null, because add, insert and set reject null, so a null
            // argument simply matches nothing and returns false.
            if (elements[n].equals(obj))
            {
                return (true);
            }
        }

        return (false);
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof PooledArrayList))
        {
            return false;
        }

        PooledArrayList comparing = (PooledArrayList) obj;

        // Lists of different length are never equal; otherwise elements are compared pairwise in
        // order with equals.
        if (comparing.size != size)
        {
            return (false);
        }

        for (int n = 0; n < size; n++)
        {
            if (!elements[n].equals(comparing.elements[n]))
            {
                return (false);
            }
        }

        return (true);
    }

    public Object get(int index)
    {
        return (elements[index]);
    }

    public Object last()
    {
        if (size == 0)
        {
            return (null);
        }

        return (elements[size - 1]);
    }

    public int indexOf(Object v)
    {
        for (int n = 0; n < size; n++)
        {
            if (elements[n].equals(v))
            {
                return (n);
            }
        }

        return (-1);
    }

    public boolean isEmpty()
    {
        return (size == 0);
    }

    /**
     * Retrieves and returns an iterator for the elements in the list. The iterator is registered with this list.
     */
    public Cursor iterator()
    {
        // The iterator is obtained from its own pool and registered here; callers release it with
        // delete(), as clearAndDelete does.
        ElementIterator iter = ElementIterator.obtain(this);

        addIterator(iter);

        return iter;
    }

    public int lastIndexOf(Object elem)
    {
        for (int n = size - 1; n >= 0; n--)
        {
            if (elements[n].equals(elem))
            {
                return (n);
            }
        }
        return (-1);
    }

    public Object removeAt(int index)
    {
        if (index >= 0 && index < size)
        {
            // Size is decremented first so the shift loop runs up to the new size. For example,
            // with size 4 and index 1, size becomes 3, slots 1 and 2 take slots 2 and 3, and slot
            // 3 is nulled.
            size--;

            Object obj = elements[index];

            for (int n = index; n < size; n++)
            {
                elements[n] = elements[n + 1];
            }

            elements[size] = null;

            elementRemoved(index);

            return obj;
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException(decrypt("") + index + decrypt(""));
        }
    }

    public Object pop()
    {
        if (size == 0)
        {
            return (null);
        }

        // Same as removeLast: returns null on an empty list instead of throwing.
        return (removeAt(size - 1));
    }

    public Object removeLast()
    {
        if (size == 0)
        {
            return (null);
        }

        return (removeAt(size - 1));
    }

    public boolean remove(Object item)
    {
        // Removes only the first element equal to item.
        int index = indexOf(item);

        if (index == -1)
        {
            return false;
        }

        removeAt(index);

        return true;
    }

    public Object set(int index, Object element)
    {
        if (element == null)
        {
            throw new NullPointerException(decrypt(""));
        }

        // Unlike insert and remove, replacing an element calls no change hook.
        Object oldValue = get(index);

        elements[index] = element;

        return (oldValue);
    }

    public int count()
    {
        return (size);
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

            if (obj instanceof neat.system.Disposable)
            {
                // Disposable elements are removed through the iterator before being deleted;
                // clear() afterwards drops the non-Disposable ones.
                iter.remove();

                ((neat.system.Disposable) obj).delete();
            }
        }

        iter.delete();

        clear();
    }

    public static final int DEFAULT_CAPACITY = 5;

    /**
     * @param extra
     *            Number of elements to ensure capacity for within the array, this should be the extra to the current
     *            count so typically this would be just 1 if we are adding an element.
     */
    private void ensureCapacity(int extra)
    {
        // Check whether the indexed list is big enough for the new objects
        if (size + extra <= elements.length)
        {
            // For example, with size 5 in a 5-slot array and extra 1, a new 11-slot array is
            // taken, 5 elements are copied, and the old array is recycled to the pool.
            return;
        }

        // Make the array bigger
        Object[] newElems = pool.newObjectArray(size + extra + PooledArrayList.DEFAULT_GROW_CAPACITY);

        System.arraycopy(elements, 0, newElems, 0, size);

        pool.recycleObjectArray(elements);

        elements = newElems;
    }

    protected Object elements[];

    protected int size;

    public PooledArrayList()
    {
        // Every new instance starts with a DEFAULT_CAPACITY array taken from the pool.
        elements = pool.newObjectArray(PooledArrayList.DEFAULT_CAPACITY);
        size = 0;
    }

    private static TrackedPool pool = new TrackedPool(PooledArrayList.class);

    /** Amount to expand each indexed list by. */
    static public final int DEFAULT_GROW_CAPACITY = 5;

    public static PooledArrayList create()
    {
        return ((PooledArrayList) pool.acquire());
    }

    public void delete()
    {
        pool.release(this);
    }

    public void reuse()
    {
        super.reuse();
    }

    public void recycle()
    {
        // When the pool takes the list back, its contents are cleared so pooled instances hold no
        // elements.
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
            // Turns the checked lookup failure into an unchecked NoClassDefFoundError carrying the
            // same message.
            throw new NoClassDefFoundError(e.getMessage());
        }
        return (classRef);
    }     private static String decrypt(String str)
    {
        char ch[] = str.toCharArray();
        int length = ch.length;
        boolean cond = length != 0;
        for (int i = 0; cond ? i < length : i > length; i++)
        {
            char theChar = ch[i];
            char replacement = 0;
            // Each character is XORed with one of five fixed characters chosen by its position
            // modulo 5, so applying the method twice restores the input.
            switch (i % 5)
            {
                case 0:
                    replacement = '<';
                    break;
                case 1:
                    replacement = '\021';
                    break;
                case 2:
                    replacement = '\r';
                    break;
                case 3:
                    replacement = '\037';
                    break;
                default:
                    replacement = '\004';
                    break;
            }
            ch[i] = (char) (theChar ^ replacement);
            cond = length != 0;
        }
        return new String(ch);
    }
}
