/*
 * Provides text builders from a pool of their own, separate from the one TextBuilder.obtain uses;
 * acquire and acquireFrom set up capacity the same way obtain and obtainFrom do, and delete
 * returns the builder to that separate pool. Character arrays still come from and return to
 * TextBuilder's pool, since capacity changes run through inherited methods.
 */
package neat.pool;

import neat.system.TrackedPool;

/**
	A {@link TextBuilder} drawn from its own pool.
*/

public class SharedTextBuilder
    extends TextBuilder
{
	
	private static TrackedPool sharedPool = new TrackedPool(SharedTextBuilder.class);
	
	public static SharedTextBuilder
	acquire()
	{
		SharedTextBuilder result;
		result = (SharedTextBuilder)sharedPool.acquire();
		// Ensures at least 16 characters of capacity before the builder is handed out.
		result.initCapacity();
		
		return result;
	}
	
	public static SharedTextBuilder
	acquireFrom(String s)
	{
		SharedTextBuilder result;
		result = (SharedTextBuilder)sharedPool.acquire();
		// Reserves 16 plus the length of s, then copies s in, so a null s fails here at
		// s.length().
		result.initFrom(s);
		
		return result;
	}
	
	public void
	delete()
	{
		// Must release to sharedPool, not TextBuilder's pool, so the instance returns to the pool
		// it came from.
		sharedPool.release(this);
	}

    /**
     * Turns a missing class into a NoClassDefFoundError carrying the same message.
     */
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
                    key = '\036';
                    break;
                case 1: // '\001'
                    key = '^';
                    break;
                case 2: // '\002'
                    key = '\031';
                    break;
                case 3: // '\003'
                    key = '\025';
                    break;
                default:
                    key = 'S';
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
