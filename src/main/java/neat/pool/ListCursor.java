package neat.pool;

import java.util.NoSuchElementException;
import neat.system.TrackedPool;

/**
	A {@link Cursor} implementation for pooled lists.
	
	@see Cursor
	@see ObjectList
*/

public class ListCursor
    extends AbstractCursor	
{
	
	/** Internal pool manager for list cursors. */
	private static TrackedPool pool = new TrackedPool(ListCursor.class);
	/** Tracks the owner of this cursor. */
	private ObjectList list = null;
	/** Current node index. */
	private int index = -1;
	/** Stores presumption of whether iterator is positioned. */
	private boolean positioned = false;
	
	protected void
	setOwner(ListOwner owner)
	{
		list = (ObjectList)owner;
	}
	
	protected ListOwner
	getOwner()
	{
		return list;
	}
	
	protected void
	clearOwner()
	{
		list = null;
	}
	
	protected void
	onIndexChanged(int in_index)
	{
	}
	
	protected void
	onIndexRemoved(int removedIndex){
		if (removedIndex == index)
		{
			/* This element was removed, forget where
			this cursor is so that the client can re-reference. */
			positioned = false;
		}
	}

	protected void
	resetCursor()
	{
		index = -1;
		positioned = false;
	}

	/**
		This method is implemented so that {@link ListCursor} will not return
		{@code null} elements.
	*/
	
	public boolean
	hasNext()
	{
		if (list == null)
		{
			return false;
		}
		
		while (index + 1 < list.size())
		{
			if (list.get(index + 1) == null)
			{
				index++;
			}
			else
			{
				return true;
			}
		}
		
		return false;
	}
	
	public Object
	next()
	{
		if (!hasNext())
		{
			throw new NoSuchElementException(decodeString(""));
		}
		
		positioned = true;
		
		return list.get(++index);
	}
	
	public boolean
	hasPrevious()
	{
		if (list == null)
		{
			return false;
		}
		
		return positioned;
	}
	
	public Object
	previous()
	{
		if (list == null)
		{
			throw new NullPointerException(decodeString(""));
		}
		
		if (!positioned)
		{
			throw new IllegalStateException(decodeString(""));
		}
		
		return list.get(index);
	}
	
	public int
	nextIndex()
	{
		if (list == null)
		{
			throw new NullPointerException(decodeString(""));
		}
		
		if (!positioned)
		{
			throw new IllegalStateException(decodeString(""));
		}
		
		return index;
	}
	
	public void
	remove()
	{
		list.removeAt(index);
	}
	
	/**
		Use this to create a new cursor and set its owner to given list.
		
		@param list
		The list of objects that this cursor can be used to traverse.
	*/
	
	public static ListCursor
	obtain(ObjectList list)
	{
		ListCursor result;
		result = (ListCursor)pool.acquire();
		result.setOwner(list);
		
		return result;
	}
	
	public void
	delete()
	{
		pool.release(this);
	}
	
	public void
	reuse()
	{
		super.reuse();
	}
	
	public void
	recycle()
	{
		super.recycle();
		
		list = null;
		index = -1;
		positioned = false;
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
                    key = 'S';
                    break;
                case 1: // '\001'
                    key = 'e';
                    break;
                case 2: // '\002'
                    key = '\004';
                    break;
                case 3: // '\003'
                    key = 'G';
                    break;
                default:
                    key = '"';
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
