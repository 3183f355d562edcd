package neat.pool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import neat.system.Disposable;
import neat.system.TrackedPool;

public class PooledHashMap extends ListOwner
{
    public Cursor entryIterator()
    {
        MapIterator iter = MapIterator.obtain(this, keyList);
        keyList.addIterator(iter);

        return iter;
    }

    public Object put(Object key, Object value)
    {
        Object prev = insert(key, value);
        if (prev == null)
        {
            keyList.add(key);
        }

        return prev;
    }

    public Object remove(Object key)
    {
        Object obj = removeEntry(key);

        if (obj != null)
        {
            keyList.remove(key);
        }

        return obj;
    }

    public Object removeEqual(Object key)
    {
        Object entriesKey = findKey(key);
        if (entriesKey == null)
        {
            return null;
        }

        Object obj = removeEntry(entriesKey);

        if (obj != null)
        {
            keyList.remove(entriesKey);

            if (entriesKey instanceof neat.system.Disposable)
            {
                ((neat.system.Disposable) entriesKey).delete();
            }
        }

        return obj;
    }

    public boolean removeKey(Object key)
    {
        boolean removed = false;

        /*
         * Look up the key object that is actually stored in the map.
         */
        Object entriesKey = findKey(key);

        if (entriesKey != null)
        {
            Object obj = removeEntry(entriesKey);

            if (obj != null)
            {
                removed = true;
                keyList.remove(entriesKey);

                if (obj instanceof neat.system.Disposable)
                {
                    ((neat.system.Disposable) obj).delete();
                }

                if (entriesKey instanceof neat.system.Disposable)
                {
                    ((neat.system.Disposable) entriesKey).delete();
                }
            }
        }

        return removed;
    }

    /**
     * Removes and deletes all objects in the list and in the map.
     */
    public void clearAndDelete()
    {
        Cursor iter = entryIterator();

        while (iter.hasNext())
        {
            Object key = iter.next();
            Object obj = get(key);

            if (obj instanceof Disposable)
            {
                ((Disposable) obj).delete();
            }

            if (iter.hasPrevious())
            {
                iter.remove();
            }

            if (key instanceof Disposable)
            {
                ((Disposable) key).delete();
            }
        }

        iter.delete();

        clearEntries();
    }

    /**
     * Removes all entries, deleting the keys but not the values.
     */
    public void clear()
    {
        Cursor iter = entryIterator();

        while (iter.hasNext())
        {
            Object key = iter.next();

            iter.remove();

            if (key instanceof Disposable)
            {
                ((Disposable) key).delete();
            }
        }

        iter.delete();
        clearEntries();
    }

    public static PooledHashMap createDefault()
    {
        PooledHashMap map = (PooledHashMap) pool.acquire();

        map.initDefault();

        return map;
    }

    public static PooledHashMap createWithCapacity(int capacity)
    {
        PooledHashMap map = (PooledHashMap) pool.acquire();

        map.allocate(capacity, 0.75f);

        return map;
    }

    public static PooledHashMap createWithLoadFactor(int capacity, float loadFactor)
    {
        PooledHashMap map = (PooledHashMap) pool.acquire();

        map.allocate(capacity, loadFactor);

        return map;
    }

    private static TrackedPool pool = new TrackedPool(PooledHashMap.class);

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
        
        keyList = PooledArrayList.create();
    }

    /**
     * Used to indicate that the ownership of this object has been taken by the pool.
     */
    public void recycle()
    {
        super.recycle();

        clearEntries();
        keyList.delete();
        keyList = null;
    }

    private PooledArrayList keyList;

    /**
     * The hash table data.
     */
    private transient MapEntry table[] = null;

    /**
     * The total number of entries in the hash table.
     */
    private transient int count;

    /**
     * Rehashes the table when count exceeds this threshold.
     */
    private int threshold;

    /**
     * The load factor for the hashtable.
     */
    private float loadFactor;

    /**
     * Prepares an empty hashtable with the specified initial capacity and the specified load factor. An existing
     * table is reused if it is large enough.
     * 
     * @param initialCapacity
     *            The initial capacity of the hashtable.
     * @param loadFactor
     *            a number greater than zero.
     * @exception IllegalArgumentException
     *                If the initial capacity is less than zero, or if the load factor is less than or equal to zero.
     */
    private void allocate(int initialCapacity, float loadFactor)
    {
        if (initialCapacity < 0)
        {
            throw new IllegalArgumentException(decrypt("") + initialCapacity);
        }

        if (loadFactor <= 0)
        {
            throw new IllegalArgumentException(decrypt("") + loadFactor);
        }

        if (initialCapacity == 0)
        {
            initialCapacity = 1;
        }

        this.loadFactor = loadFactor;

        if (table == null)
        {
            table = new MapEntry[initialCapacity];
        }
        else if (table.length < initialCapacity)
        {
            table = new MapEntry[initialCapacity];
        }
        else
        {
            /* Table is already big enough, use its capacity for the threshold */
            initialCapacity = table.length;
        }

        threshold = (int) (initialCapacity * loadFactor);
    }

    /**
     * Prepares an empty hashtable with the specified initial capacity and default load factor (0.75).
     * 
     * @param initialCapacity
     *            the initial capacity of the hashtable.
     * @exception IllegalArgumentException
     *                if the initial capacity is less than zero.
     */
    private void initWithCapacity(int initialCapacity)
    {
        allocate(initialCapacity, 0.75f);
    }

    private void initDefault()
    {
        allocate(101, 0.75f);
    }

    /**
     * Returns the number of keys in this hashtable.
     * 
     * @return the number of keys in this hashtable.
     */
    public int size()
    {
        return count;
    }

    /**
     * Tests if this hashtable maps no keys to values.
     * 
     * @return <code>true</code> if this hashtable maps no keys to values; <code>false</code> otherwise.
     */
    public boolean isEmpty()
    {
        return count == 0;
    }

    /**
     * Retrieves and returns the key associated with the specified value if there is one.
     */
    public Object keyForValue(Object value)
    {
        if (value == null)
        {
            return null;
        }

        MapEntry tab[] = table;

        for (int i = tab.length; i-- > 0; )
        {
            for (MapEntry e = tab[i]; e != null; e = e.next)
            {
                if (e.value.equals(value))
                {
                    return e.key;
                }
            }
        }

        return null;
    }

    /**
     * Tests if some key maps into the specified value in this hashtable. This operation is more expensive than the
     * <code>containsKey</code> method.
     * 
     * @param value
     *            a value to search for.
     * @return <code>true</code> if and only if some key maps to the <code>value</code> argument in this hashtable as
     *         determined by the <tt>equals</tt> method; <code>false</code> otherwise.
     * @exception NullPointerException
     *                if the value is <code>null</code>.
     * @see #containsKey(Object)
     */
    public boolean containsValue(Object value)
    {
        if (value == null)
        {
            throw new NullPointerException();
        }

        MapEntry tab[] = table;
        for (int i = tab.length; i-- > 0; )
        {
            for (MapEntry e = tab[i]; e != null; e = e.next)
            {
                if (e.value.equals(value))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasValue(Object value)
    {
        return containsValue(value);
    }

    /**
     * Tests if the specified object is a key in this hashtable.
     * 
     * @param key
     *            possible key.
     * @return <code>true</code> if the specified object is a key in this hashtable, as determined by the
     *         <tt>equals</tt> method; <code>false</code> otherwise.
     */
    public boolean containsKey(Object key)
    {
        return findEntry(key) != null;
    }

    /**
     * Returns the value to which the key is mapped in this hashtable.
     * 
     * @param key
     *            a key in the hashtable.
     * @return the value to which the key is mapped in this hashtable; <code>null</code> if the key is not mapped to any
     *         value in this hashtable.
     * @see #put(Object, Object)
     */
    public Object get(Object key)
    {
        MapEntry entry = findEntry(key);

        if (entry != null)
        {
            return entry.value;
        }

        return null;
    }

    protected void rehash()
    {
        int oldCapacity = table.length;
        MapEntry oldTable[] = table;

        int newCapacity = oldCapacity * 2 + 1;
        MapEntry[] newTable = new MapEntry[newCapacity];

        threshold = (int) (newCapacity * loadFactor);
        table = newTable;

        /*
         * Move every entry of the old table into the larger table.
         */
        for (int i = oldCapacity; i-- > 0; )
        {
            MapEntry lastEntry = null;
            for (MapEntry old = oldTable[i]; old != null; )
            {
                lastEntry = old;
                old = old.next;
                int index = (lastEntry.hash & 0x7FFFFFFF) % newCapacity;
                lastEntry.next = newTable[index];
                newTable[index] = lastEntry;
            }
        }
    }

    private MapEntry findEntry(Object key)
    {
        MapEntry tab[] = table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (MapEntry e = tab[index]; e != null; e = e.next)
        {
            if (e.hash == hash)
            {
                /*
                 * Check identity first, then equals
                 */
                if (e.key == key)
                {
                    return e;
                }

                if (e.key.equals(key))
                {
                    return e;
                }
            }
        }

        return null;
    }

    /**
     * Returns the key object stored in the map for the given key, if there is one.
     */
    private Object findKey(Object key)
    {
        MapEntry entry = findEntry(key);

        if (entry == null)
        {
            return null;
        }

        return entry.key;
    }

    Object insert(Object key, Object value)
    {
        // Make sure the value is not null
        if (value == null)
        {
            throw new NullPointerException();
        }

        // Replace the value if the key is already in the hashtable.
        MapEntry tab[] = table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        MapEntry e = tab[index];

        for (; e != null; e = e.next)
        {
            if (e.hash == hash)
            {
                if ((e.key == key) || (e.key.equals(key)))
                {
                    Object old = e.value;
                    e.value = value;

                    return old;
                }
            }
        }

        if (count >= threshold)
        {
            // Rehash the table if the threshold is exceeded
            rehash();

            tab = table;
            index = (hash & 0x7FFFFFFF) % tab.length;
        }

        // Creates the new entry.
        tab[index] = MapEntry.obtain(hash, key, value, tab[index]);

        count++;

        return null;
    }

    Object removeEntry(Object key)
    {
        MapEntry tab[] = table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        MapEntry e = tab[index];

        for (MapEntry prev = null; e != null; prev = e, e = e.next)
        {
            if (e.hash == hash)
            {
                if ((e.key == key) || (e.key.equals(key)))
                {
                    if (prev != null)
                    {
                        prev.next = e.next;
                    }
                    else
                    {
                        tab[index] = e.next;
                    }

                    count--;

                    Object oldValue = e.value;
                    e.delete();

                    return oldValue;
                }
            }
        }

        return null;
    }

    public void clearEntries()
    {
        MapEntry tab[] = table;

        for (int index = tab.length; --index >= 0; )
        {
            MapEntry next;
            for (MapEntry e = tab[index]; e != null; e = next)
            {
                next = e.next;
                e.delete();
            }

            tab[index] = null;
        }

        count = 0;

        keyList.clear();
    }

    public String toString()
    {
        return new StringBuffer().toString();
    }

    // Comparison and hashing

    /**
     * Only the same instance compares equal.
     * 
     * @param o
     *            the Object to be compared for equality with this Map.
     * @return true if the specified Object is this Map.
     */
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns the hash code value for this Map, the sum of the hash codes of its keys.
     * 
     * @return the hash code value for this Map.
     */
    public int hashCode()
    {
        int h = 0;

        Cursor i = entryIterator();
        while (i.hasNext())
        {
            h += i.next().hashCode();
        }

        i.delete();

        return h;
    }

    /**
     * Serialization writes the table capacity, the entry count and then every key and value.
     */
    private void writeObject(ObjectOutputStream s) throws IOException
    {
        s.defaultWriteObject();

        // Write table capacity
        s.writeInt(table.length);

        // Write entry count
        s.writeInt(count);

        // write entries
        for (int i = table.length - 1; i >= 0; i--)
        {
            MapEntry entry = table[i];

            while (entry != null)
            {
                s.writeObject(entry.key);
                s.writeObject(entry.value);
                entry = entry.next;
            }
        }
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        s.defaultReadObject();

        // Read table capacity
        int initialCapacity = s.readInt();

        // Read entry count
        int entryCount = s.readInt();

        /*
         * Size the table from the entry count and the load factor, with a little spare room
         */
        int targetCapacity = (int) (entryCount * loadFactor) + (entryCount / 20) + 3;

        // Make sure the new capacity is an odd number
        if ((targetCapacity > entryCount) && ((targetCapacity & 1) == 0))
        {
            targetCapacity--;
        }

        if (initialCapacity > 0)
        {
            if ((targetCapacity > initialCapacity))
            {
                targetCapacity = initialCapacity;
            }
        }

        table = new MapEntry[targetCapacity];

        // Now add the entries to the map
        count = 0;

        while (entryCount > 0)
        {
            Object key = s.readObject();
            Object value = s.readObject();

            insert(key, value);

            entryCount--;
        }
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
                    x = '@';
                    break;
                case 1:
                    x = ')';
                    break;
                case 2:
                    x = '0';
                    break;
                case 3:
                    x = '0';
                    break;
                default:
                    x = '6';
            }

            data[i] = (char) (ch ^ x);
            i++;
            r = n != 0;
        }

        return (new String(data));
    }
}
