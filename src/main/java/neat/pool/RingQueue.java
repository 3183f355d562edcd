/*
 * Holds non-null objects in first-in first-out order inside a circular array: enqueue writes at
 * tail and dequeue reads at head, each index wrapping to 0 at the array end. Removing an element
 * from the middle only nulls its slot, so count keeps counting such holes until dequeue skips past
 * them, while nonNullCount tracks the live elements. When a write would exceed the array,
 * ensureCapacity moves to a larger pooled array and shifts the part after tail up so the wrapped
 * order survives. Instances come from and go back to a shared pool, and recycle empties the queue.
 */
package neat.pool;

import neat.system.Poolable;
import neat.system.TrackedPool;

/**
	A pooled first-in first-out queue of non-null objects, stored in a
	circular array that grows as new elements arrive.
*/

public class RingQueue
    implements Poolable
{
	/** Internal pool manager for {@link RingQueue}s. */
	private static TrackedPool pool
		= new TrackedPool(RingQueue.class);
	/** Initial size of underlying queue. */
	public static final int INITIAL_SIZE = 5;
	
	/** Elements of this queue. */
	private Object[] elements = pool.newObjectArray(INITIAL_SIZE);
	/** Tracks number of occupied slots, including removed elements. */
	private int count = 0;
	/** Tracks presumable number of non-null elements. */
	private int nonNullCount = 0;
	/** Tracks write position. */
	private int tail = 0;
	/** Tracks read position. */
	private int head = 0;
	
	/**
	 * Extra slots added beyond the immediate need each time the array grows.
	 */
	public static final int GROWTH_STEP = 5;
	
	public void
	enqueue(Object element)
	{
		// Null is rejected because dequeue treats null slots as removed elements.
		if (element == null)
		{
			throw new NullPointerException(decodeString(""));
		}
		// Grows before writing, since when count equals the array length tail has caught up with
		// head and a write would overwrite the oldest element.
		ensureCapacity(1); /* Grows queue if required. */
		elements[tail++] = element;
		if (tail >= elements.length)
		{
			tail = 0; /* Wrap around to head. */
		}
		count++;
		nonNullCount++;
	}
	
	public Object
	dequeue()
	{
		Object result;
		
		// Loops past slots nulled by removeElement; each pass still decrements count because those
		// holes were counted as occupied. Returns null only when no occupied slot remains.
		do {
			if (count == 0)
			{
				return null;
			}
			else
			{
				count--;
				result = elements[head];
				elements[head++] = null;
				if (head >= elements.length)
				{
					head = 0; /* Wrap around. */
				}
			}
		} while (result == null);
		
		nonNullCount--;
		
		return result;
	}
	
	/**
		Clear this queue.
	*/
	
	public void
	clear()
	{
		for (int i = 0, j = head; i < count; i++)
		{
			elements[j] = null;
			j++;
			if (j >= elements.length)
			{
				j = 0; /* Wrap around. */
			}
		}
		
		nonNullCount = 0;
		count = 0;
		tail = 0;
		head = 0;
	}
	
	public boolean
	removeElement(Object element)
	{
		for (int i = 0, j = head; i < count; i++)
		{
			
			// Only the first equal element from head is removed; its slot is nulled but count,
			// head and tail stay as they are, leaving a hole for dequeue to skip.
			if (elements[j] != null && elements[j].equals(element))
			{
				nonNullCount--;
				elements[j] = null;
				return true;
			}
			
			j++;
			if (j >= elements.length)
			{
				j = 0;
			}
		}
		
		return false;
	}
	
	public int
	getNonNullCount()
	{
		return nonNullCount;
	}
	
	private void
	ensureCapacity(int ensureCount)
	{
		if (count + ensureCount <= elements.length)
		{
			return;
		}
		// Example: length 5, full, head = tail = 2; ensureCapacity(1) allocates 5 + 1 + 5 = 11
		// slots, delta 6, copies slots 0-1 in place and slots 2-4 to 8-10, then moves head to 8 so
		// reading goes 8, 9, 10, 0, 1 and the next write lands at 2.
		Object[] newElements = pool.newObjectArray(count + ensureCount + GROWTH_STEP);
		int delta = newElements.length - elements.length;
		if (tail != 0)
		{
			System.arraycopy(elements, 0, newElements, 0, tail);
		}
		System.arraycopy(elements, tail, newElements, tail + delta, elements.length - tail);
		pool.recycleObjectArray(elements);
		elements = newElements;
		if (head >= tail)
		{
			head += delta;
		}
	}
	
	public static RingQueue
	obtain()
	{
		return (RingQueue)pool.acquire();
	}
	
	public void
	delete()
	{
		pool.release(this);
	}
	
	public void
	reuse()
	{
	}
	
	public void
	recycle()
	{
		clear();
	}

    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cause)
        {
            throw new NoClassDefFoundError(cause.getMessage());
        }
    }

    private static String decodeString(String source)
    {
        char[] data = source.toCharArray();
        char[] result = data;
        int length = data.length;
        int index = 0;
        boolean unresolved = length == 1 ? false : true;
        loop0: while (true)
        {
            while (unresolved)
            {
                if (index >= length)
                    return new String(result);
                unresolved = false;
            }
            char[] block = result;
            int slot = index;
            while (true)
            {
                char value = block[slot];
                char key = '\0';
                switch (index % 5) {
                case 0: // '\0'
                    key = '"';
                    break;
                case 1: // '\001'
                    key = 'M';
                    break;
                case 2: // '\002'
                    key = 'n';
                    break;
                case 3: // '\003'
                    key = '\030';
                    break;
                default:
                    key = 'w';
                    break;
                }
                block[slot] = (char)(value ^ key);
                index++;
                if (length == 0)
                {
                    block = result;
                    slot = length;
                    continue;
                }
                unresolved = true;
                continue loop0;
            }
        }
    }

}
