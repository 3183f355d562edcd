/*
 * Accumulates characters in a pooled char array, with count marking how many leading characters
 * are in use. Appends and inserts first call expandCapacity, which swaps in a larger pooled array
 * and copies the used prefix, then copy the new characters and raise count. Numbers and booleans
 * are turned into temporary PooledStrings by TextFactory, copied in and deleted at once. The
 * package-level getBuffer, getStart and getCount expose the buffer as a segment starting at 0 for
 * PooledString.
 */
package neat.pool;

import neat.system.Poolable;
import neat.system.TrackedPool;

/**
	Pooled, growable character buffer used to build text.
	
	@see PooledString
*/
public class TextBuilder
    implements Poolable
{
	
	private static TrackedPool pool = new TrackedPool(TextBuilder.class);
	
	/**
	 * Starts empty; obtain and obtainFrom replace it with a sized array before use.
	 */
	private char[] buffer = pool.newCharArray(0);
	private int count;
	
	public static TextBuilder
	obtain()
	{
		TextBuilder result;
		result = (TextBuilder)pool.acquire();
		result.initCapacity();
		
		return result;
	}
	
	public static TextBuilder
	obtainFrom(String s)
	{
		TextBuilder result;
		result = (TextBuilder)pool.acquire();
		result.initFrom(s);
		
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
		// Only count is reset; old characters stay in the buffer but lie beyond count.
		count = 0;
	}
	
	public void
	recycle()
	{
	}
	
	public PooledString
	freeze()
	{
		return PooledString.wrapSegment(this, true);
	}
	
	public String
	snapshot()
	{
		PooledString pooledString;
		// The frozen PooledString is only a step to the String and is deleted right after, so the
		// caller gets a plain String and no pooled object to release.
		pooledString = freeze();
		
		String string;
		string = pooledString.toString();
		pooledString.delete();
		
		return string;
	}
	
	char[]
	getBuffer()
	{
		return buffer;
	}
	
	int
	getStart()
	{
		// The text always starts at index 0 of the buffer.
		return 0;
	}
	
	int
	getCount()
	{
		return count;
	}
	
	protected void
	initCapacity()
	{
		reserveCapacity(16);
	}
	
	protected void
	reserveCapacity(int capacity)
	{
		// Swaps in a new array without copying, so the current contents are lost; it is meant for
		// setup before any text is appended, as initFrom and initFromText call it just before
		// appending.
		if (buffer.length < capacity)
		{
			pool.recycleCharArray(buffer);
			buffer = pool.newCharArray(capacity);
		}
	}
	
	protected void
	initFrom(String s)
	{
		reserveCapacity(16 + s.length());
		appendString(s);
	}
	
	protected void
	initFromText(PooledString text)
	{
		reserveCapacity(16 + text.size());
		appendText(text);
	}
	
	public int
	getLength()
	{
		return count;
	}
	
	
	public int
	getCapacity()
	{
		return buffer.length;
	}
	
	public void
	expandCapacity(int minimumCapacity)
	{
		int oldLength;
		oldLength = buffer.length;
		
		if (minimumCapacity > oldLength) 
		{
			int newCapacity;
			// Doubles the old length plus one, or takes the requested minimum if larger: from 16,
			// asking for 20 gives 34, asking for 100 gives 100.
			newCapacity = (oldLength + 1) * 2;
			    
			if (minimumCapacity > newCapacity) 
			{
				newCapacity = minimumCapacity;
			}
			
			char[] newBuffer;
			newBuffer = pool.newCharArray(newCapacity);
            
			// Only the first count characters are copied; anything past count in the old buffer is
			// dropped.
			System.arraycopy(buffer, 0, newBuffer, 0, count);      
			pool.recycleCharArray(buffer);
            
			buffer = newBuffer;
		}
	}
	
	
	public void
	setLength(int newLength)
	{
		if (newLength < 0)
		{
			throw new StringIndexOutOfBoundsException(newLength);
		}
		
		expandCapacity(newLength);
		
		// Growing pads the new positions with '\0', so "ab" set to length 4 becomes a, b, '\0',
		// '\0'; shrinking just lowers count and leaves the characters in the buffer.
		if (count < newLength)
		{
			while (count < newLength)
			{
				buffer[count] = '\0';
				count++;
			}
		} 
		
		count = newLength;
	}
	
	
	public char 
	charAt(int index)
	{
		if ((index < 0) || (index >= count))
		{
			throw new StringIndexOutOfBoundsException(index);
		}
		
		return buffer[index];
	}
	
	
	public void
	getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin)
	{
		if (srcBegin < 0 || srcBegin > count)
		{
			throw new StringIndexOutOfBoundsException(srcBegin);
		}
		if (srcEnd < 0 || srcEnd > count)
		{
			throw new StringIndexOutOfBoundsException(srcEnd);
		}
		// Bounds are checked against count, but srcBegin after srcEnd copies nothing instead of
		// throwing; the destination range is checked only by System.arraycopy.
		if (srcBegin < srcEnd) {
			System.arraycopy(buffer, srcBegin, dst, dstBegin, srcEnd - srcBegin);
		}
	}
	
	public void
	setCharAt(int index, char ch)
	{
		if ((index < 0) || (index >= count))
		{
			throw new StringIndexOutOfBoundsException(index);
		}
		buffer[index] = ch;
	}
	
	public TextBuilder
	appendObject(Object obj)
	{
		return appendString(String.valueOf(obj));
	}
	
	public TextBuilder
	appendString(String s)
	{
		if (s == null)
		{
			// A null s becomes the text "null", matching how appendObject handles null.
			s = String.valueOf(s);
		}
		int len = s.length();
		expandCapacity(count + len);
		s.getChars(0, len, buffer, count);
		count += len;
		return this;
	}
	
	public TextBuilder
	appendText(PooledString text)
	{
		if (text == null)
		{
			text = PooledString.valueOf(text);
		}
		
		int len;
		len = text.size();
		expandCapacity(count + len);
		text.getChars(0, len, buffer, count);
		count += len;
		return this;
	}
	
	public TextBuilder
	appendChars(char[] chars)
	{
		int len;
		len = chars.length;
		
		expandCapacity(count + len);
		System.arraycopy(chars, 0, buffer, count, len);
		count += len;
		
		return this;
	}
	
	public TextBuilder
	appendCharRange(char[] chars, int offset, int len)
	{
		// No range checks of its own: an offset or len outside chars makes System.arraycopy throw
		// after capacity has grown but before count changes.
		expandCapacity(count + len);
		System.arraycopy(chars, offset, buffer, count, len);
		count += len;
		
		return this;
	}
	
	public TextBuilder
	appendBoolean(boolean value)
	{
		PooledString text;
		// The temporary PooledString from TextFactory is deleted after its characters are copied;
		// the same pattern runs through the other append and insert number methods.
		text = TextFactory.fromBoolean(value);
		appendText(text);
		text.delete();
		
		return this;
	}
	
	public TextBuilder
	appendChar(char ch)
	{
		expandCapacity(count + 1);
		buffer[count++] = ch;
		return this;
	}
	
	public TextBuilder
	appendInt(int value)
	{
		PooledString text;
		text = TextFactory.fromInt(value);
		appendText(text);
		text.delete();
		
		return this;
	}
	
	public TextBuilder
	appendLong(long value)
	{
		PooledString text;
		text = TextFactory.fromLong(value);
		appendText(text);
		text.delete();
		
		return this;
	}
	
	public TextBuilder
	appendFloat(float value)
	{
		PooledString text;
		text = TextFactory.fromFloat(value);
		appendText(text);
		text.delete();
		
		return this;
	}
	
	public TextBuilder
	appendDouble(double value)
	{
		PooledString text;
		text = TextFactory.fromDouble(value);
		appendText(text);
		text.delete();
		
		return this;
	}
	
	public TextBuilder
	insertObject(int offset, Object obj)
	{
		return insertString(offset, String.valueOf(obj));
	}
	
	public TextBuilder
	insertString(int offset, String s)
	{
		if (offset < 0 || offset > count)
		{
			throw new StringIndexOutOfBoundsException();
		}
		
		int len;
		len = s.length();
		
		expandCapacity(count + len);
		// Shifts the characters from offset rightward by len before writing s into the gap;
		// System.arraycopy copies overlapping ranges correctly. Example: "abcd" with "XY" at 1
		// becomes "aXYbcd".
		System.arraycopy(
            buffer, offset, buffer, offset + len, count - offset);
		s.getChars(0, len, buffer, offset);
		count += len;
		
		return this;
	}
	
	public TextBuilder
	insertText(int offset, PooledString text)
	{
		if (offset < 0 || offset > count)
		{
			throw new StringIndexOutOfBoundsException();
		}
		
		int len;
		len = text.size();
		
		expandCapacity(count + len);
		System.arraycopy(
            buffer, offset, buffer, offset + len, count - offset);
		text.getChars(0, len, buffer, offset);
		count += len;
		
		return this;
	}
	
	public TextBuilder
	insertChars(int offset, char[] chars)
	{
		if (offset < 0 || offset > count)
		{
			throw new StringIndexOutOfBoundsException();
		}	
		
		int len;
		len = chars.length;
		expandCapacity(count + len);
		
		System.arraycopy(
            buffer, offset, buffer, offset + len, count - offset);
		System.arraycopy(chars, 0, buffer, offset, len);
		count += len;
		
		return this;
	}
	
	public TextBuilder
	insertBoolean(int offset, boolean value)
	{
		// Booleans inserted here go through String.valueOf, while appendBoolean uses TextFactory.
		return insertString(offset, String.valueOf(value));
	}
	
	public TextBuilder
	insertChar(int offset, char ch)
	{
		expandCapacity(count + 1);
		System.arraycopy(buffer, offset, buffer, offset + 1, count - offset);
		buffer[offset] = ch;
		count++;
		
		return this;
	}
	
	public TextBuilder
	insertInt(int offset, int value)
	{
		PooledString text;
		text = TextFactory.fromInt(value);
		insertText(offset, text);
		text.delete();
		
		return this;
	}
	
	public TextBuilder
	insertLong(int offset, long value)
	{
		PooledString text;
		text = TextFactory.fromLong(value);
		insertText(offset, text);
		text.delete();
		
		return this;
	}
	
	public TextBuilder
	insertFloat(int offset, float value)
	{
		PooledString text;
		text = TextFactory.fromFloat(value);
		insertText(offset, text);
		text.delete();
		
		return this;
	}
	
	public TextBuilder
	insertDouble(int offset, double value)
	{
		PooledString text;
		text = TextFactory.fromDouble(value);
		insertText(offset, text);
		text.delete();
		
		return this;
	}
	
	/**
		Invoke this to reverse the contents of this {@code TextBuilder}.
		
		@return
		Returns this {@code TextBuilder}.
	*/
	
	public TextBuilder
	reverse()
	{
		// Swaps j with n - j from the middle outwards: count 5 gives n 4 and swaps 1 with 3 then 0
		// with 4, leaving 2 in place; count 0 or 1 makes the start -1, so the loop does nothing.
		int n = count - 1;
		for (int j = (n-1) >> 1; j >= 0; --j) {
			char temp = buffer[j];
			buffer[j] = buffer[n - j];
			buffer[n - j] = temp;
		}
		return this;
	}
	
	/**
		Invoke this to return a {@link PooledString} made from the current
		contents of this {@code TextBuilder}.
		
		@return
		Returns a {@link PooledString} representing the current contents of
		this {@code TextBuilder}.
	*/
	
	public PooledString
	toFrozenText()
	{
		return PooledString.fromSegment(this);
	}
	
	/**
		Returns a standard Java {@link String} representation of this buffer.
		
		@return
		Returns a new {@link String} object representing this builder.
	*/
	
	public String
	toString()
	{
		// Copies the used characters into a new String, so later changes to the builder do not
		// affect it.
		return new String(buffer, 0, count);
	}
	
    /**
     * Rethrows a missing class as NoClassDefFoundError with the same message.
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

    /**
     * Returns a copy of source in which each character is XORed with a key picked by its position
     * modulo 5.
     */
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
                    key = '\t';
                    break;
                case 1: // '\001'
                    key = '\036';
                    break;
                case 2: // '\002'
                    key = '%';
                    break;
                case 3: // '\003'
                    key = 'v';
                    break;
                default:
                    key = 'l';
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
